package com.daltevex.type.convert;

/**
 * Converts the values of a column to one type.
 */
public interface TypeConverter {

    interface Input {
        Class getType();

        Object get(int row);

        int size();
    }

    interface Output {
        void setType(Class type);

        void set(int row, Object value);
    }

    /**
     * @return true when every non-null value of the input converts
     */
    boolean isConvertable(Input input);

    /**
     * Hands each converted value to the output, a null value as null.
     *
     * @return the type of the converted values
     */
    Class convert(Input input, Output output);

    /**
     * @return the type that this converter converts to
     */
    Class getType();
}
