/*
 * Boolean inputs pass through unchanged. Any other non-text value, or text other than the two
 * words, yields null, and the base class then reports the whole column as not convertible.
 */
package com.daltevex.type.convert;

/**
 * "true" and "false", in any case, to Boolean.
 */
public class ToBooleanTypeConverter extends AbstractTypeConverter {

    public ToBooleanTypeConverter() {
        super(Boolean.class);
    }

    public Object convert(final Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        final String text = value instanceof String ? (String) value : null;
        return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
    }
}
