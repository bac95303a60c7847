/*
 * Integer, Short and Byte values pass through as int, and text made of an optional minus and
 * digits is parsed; Long, Double and every other value give null.
 */
package com.daltevex.type.convert;

import java.util.regex.Pattern;

/**
 * Whole numbers within the int range, written without a fraction, to Integer.
 */
public class ToIntegerTypeConverter extends AbstractTypeConverter {

    private static final Pattern INTEGER = Pattern.compile("-?\\d+");

    public ToIntegerTypeConverter() {
        super(Integer.class);
    }

    public Object convert(final Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        // Text such as 99999999999 matches the pattern but overflows int, so valueOf throws
        // NumberFormatException; the base class catches it and treats the value as null. A leading
        // plus or surrounding spaces do not match.
        return value instanceof String && INTEGER.matcher((String) value).matches() ? Integer.valueOf((String) value) : null;
    }
}
