/*
 * Turns numbers and dates into the text that the text-based writers put in their output.
 * numberToString picks a rule per boxed type: a double or float is rounded to the digits its type
 * can hold and printed without an exponent, while integer types print exactly. dateToString drops
 * the time part when it is exactly midnight.
 */
package com.daltevex.molap.exporter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractDataFrameWriter implements DataFrameWriter {
    /**
     * Shared by all calls, and reached only for NaN and infinite doubles and floats, which
     * BigDecimal cannot hold.
     */
    private static DecimalFormat df = new DecimalFormat("#################0.#################", new DecimalFormatSymbols(Locale.ENGLISH));

    public static String numberToString(Number number) {
        if (number == null) {
            return "";
        }

        // Need to format double and float to avoid type conversion loss
        if (number instanceof Double) {
            double doubleValue = number.doubleValue();

            if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
                // Rounding to 15 significant digits hides binary noise. 0.1 is stored as
                // 0.1000000000000000055..., rounds to 0.100000000000000, and stripTrailingZeros
                // leaves 0.1. toPlainString then prints 1000.0 as 1000 instead of 1E+3.
                return new BigDecimal(doubleValue, new MathContext(15, RoundingMode.HALF_EVEN)).stripTrailingZeros().toPlainString();
            } else {
                return df.format(number);
            }

        } else if (number instanceof Float) {
            float floatValue = number.floatValue();

            if (!Float.isNaN(floatValue) && !Float.isInfinite(floatValue)) {
                // Floats keep 6 significant digits, so 0.1f, whose exact value is
                // 0.100000001490116..., becomes 0.1.
                return new BigDecimal(floatValue, new MathContext(6, RoundingMode.HALF_EVEN)).stripTrailingZeros().toPlainString();
            } else {
                return df.format(number);
            }

        } else if (number instanceof Long) {
            return Long.toString(number.longValue());

        } else if (number instanceof Integer) {
            return Integer.toString(number.intValue());

        } else if (number instanceof Byte) {
            return Byte.toString(number.byteValue());

        } else if (number instanceof Short) {
            return Short.toString(number.shortValue());

        } else if (number instanceof BigDecimal) {
            return ((BigDecimal)number).toPlainString();

        } else {
            return number.toString();
        }
    }

    public static String dateToString(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // A java.sql.Date refuses getHours, so its time is read through a plain Date.
        date = new Date(date.getTime());

        // Midnight in the default time zone counts as a date with no time. Milliseconds are not
        // checked, so 00:00:00.500 still prints as a bare date.
        if (date.getHours() == 0 && date.getMinutes() == 0 && date.getSeconds() == 0) {
            return dateFormat.format(date);

        } else {
            return dateTimeFormat.format(date);
        }
    }
}
