/*
 * Turns absolute URL strings into URL objects, passes URL values through unchanged, and gives null
 * for other values.
 */
package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Absolute URLs, a scheme followed by "://", to URL.
 */
public class ToURLTypeConverter extends AbstractTypeConverter {

    private static final Pattern ABSOLUTE = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://\\S*");

    public ToURLTypeConverter() {
        super(URL.class);
    }

    public Object convert(final Object value) throws MalformedURLException {
        if (value instanceof URL) {
            return value;
        }
        // mailto:x lacks :// and gives null. A matching string whose protocol Java does not know
        // throws MalformedURLException.
        return value instanceof String && ABSOLUTE.matcher((String) value).matches() ? new URL((String) value) : null;
    }
}
