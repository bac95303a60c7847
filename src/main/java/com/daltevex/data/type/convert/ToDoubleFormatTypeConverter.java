/*
 * Turns Double, Float, Integer, Short and Byte values, or plain decimal strings, into a Double.
 * Anything else, Long included, gives null.
 */
package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;

import java.util.regex.Pattern;

/**
 * Numbers written as plain decimals, as AbstractDataFrameWriter.numberToString writes them, to
 * Double.
 */
public class ToDoubleFormatTypeConverter extends AbstractTypeConverter {

    private static final Pattern NUMBER = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    public ToDoubleFormatTypeConverter() {
        super(Double.class);
    }

    public Object convert(final Object value) {
        if (value instanceof Double || value instanceof Float || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).doubleValue();
        }
        // The pattern admits forms such as -1.5e3, .5 and 3., but not NaN, Infinity or a leading
        // plus sign.
        return value instanceof String && NUMBER.matcher((String) value).matches() ? Double.valueOf((String) value) : null;
    }
}
