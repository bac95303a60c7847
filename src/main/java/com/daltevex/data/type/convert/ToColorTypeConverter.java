/*
 * Decodes six-digit hex colour strings into Color, passes Color values through unchanged, and
 * gives null for anything else.
 */
package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;

import java.awt.Color;
import java.util.regex.Pattern;

/**
 * "#rrggbb" to Color.
 */
public class ToColorTypeConverter extends AbstractTypeConverter {

    /**
     * The short form #fff and names such as red fail the match and give null.
     */
    private static final Pattern RGB = Pattern.compile("#[0-9a-fA-F]{6}");

    public ToColorTypeConverter() {
        super(Color.class);
    }

    public Object convert(final Object value) {
        if (value instanceof Color) {
            return value;
        }
        return value instanceof String && RGB.matcher((String) value).matches() ? Color.decode((String) value) : null;
    }
}
