package com.daltevex.type.convert;

/**
 * Converts a column value by value. A null or an empty text is a missing value and stays null; a
 * column converts when it has values and every one of them converts.
 */
public abstract class AbstractTypeConverter implements TypeConverter {

    private final Class type;

    /**
     * The most specific common class of the converted values seen by the last isConvertable.
     */
    protected Class common;

    protected AbstractTypeConverter(final Class type) {
        this.type = type;
    }

    /**
     * @return the value converted to this converter's type, null when it does not convert
     */
    public abstract Object convert(Object value) throws Exception;

    public boolean isConvertable(final Input input) {
        common = null;
        for (int row = 0; row < input.size(); row++) {
            final Object value = input.get(row);
            if (value != null && !"".equals(value)) {
                final Object converted = convertOrNull(value);
                if (converted == null) {
                    return false;
                }
                Class c = common != null ? common : converted.getClass();
                while (!c.isInstance(converted)) {
                    c = c.getSuperclass();
                }
                common = c;
            }
        }
        return common != null;
    }

    public Class convert(final Input input, final Output output) {
        for (int row = 0; row < input.size(); row++) {
            final Object value = input.get(row);
            output.set(row, "".equals(value) ? null : convertOrNull(value));
        }
        return getType();
    }

    public Class getType() {
        return type;
    }

    private Object convertOrNull(final Object value) {
        try {
            return value != null ? convert(value) : null;
        } catch (final Exception e) {
            return null;
        }
    }
}
