package com.daltevex.type.convert;

/**
 * Takes every column: hands the values through, typed by their most specific common class.
 */
public class ToCommonTypeConverter extends AbstractTypeConverter {

    private Class inputType = Object.class;

    public ToCommonTypeConverter() {
        super(Object.class);
    }

    public Object convert(final Object value) {
        return value;
    }

    public boolean isConvertable(final Input input) {
        inputType = input.getType();
        super.isConvertable(input);
        return true;
    }

    /**
     * @return the common class of the values found by the last isConvertable, the input's type when
     * it had none
     */
    public Class getType() {
        return common != null ? common : inputType;
    }
}
