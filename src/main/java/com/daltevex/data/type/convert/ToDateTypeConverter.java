/*
 * Parses a string in either of two fixed date layouts into a Date, returns Date values unchanged,
 * and gives null for anything else.
 */
package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Dates in the forms AbstractDataFrameWriter.dateToString writes, "yyyy-MM-dd" and
 * "dd.MM.yyyy HH:mm:ss", to Date.
 */
public class ToDateTypeConverter extends AbstractTypeConverter {

    private static final Pattern[] PATTERNS = {Pattern.compile("\\d{4}-\\d{2}-\\d{2}"), Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}")};

    /**
     * Each format pairs with the pattern at the same position. Strict parsing throws
     * ParseException for a string of the right shape with an impossible month or day.
     */
    private final SimpleDateFormat[] formats = {new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")};

    public ToDateTypeConverter() {
        super(Date.class);
        for (final SimpleDateFormat format : formats) {
            format.setLenient(false);
        }
    }

    public Object convert(final Object value) throws ParseException {
        if (value instanceof Date) {
            return value;
        }
        for (int i = 0; i < formats.length; i++) {
            // The shape check comes first, so text that fits neither layout gives null instead of
            // a parse error.
            if (value instanceof String && PATTERNS[i].matcher((String) value).matches()) {
                return formats[i].parse((String) value);
            }
        }
        return null;
    }
}
