/*
 * Maps type names to builders, each of which turns text into a value of one class, and maps a
 * class back to a type name. Every builder treats null or empty text as a missing value; otherwise
 * it runs its parser. A parser either uses a standard valueOf or constructor, or hands the text to
 * a type converter and rejects a null result. getType walks the builders in insertion order and
 * returns the first name whose class accepts the given class.
 */
package com.daltevex.data.typemap;

import com.daltevex.data.type.convert.ToColorTypeConverter;
import com.daltevex.data.type.convert.ToDateTypeConverter;
import com.daltevex.data.type.convert.ToDoubleFormatTypeConverter;
import com.daltevex.data.type.convert.ToGeometryTypeConverter;
import com.daltevex.data.type.convert.ToURLTypeConverter;
import com.daltevex.type.convert.AbstractTypeConverter;
import com.daltevex.type.convert.ToBooleanTypeConverter;
import com.daltevex.type.convert.ToIntegerTypeConverter;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.Color;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultTypemapModel implements TypemapModel {

    private static final DefaultTypemapModel instance = new DefaultTypemapModel();

    private interface Parser {
        Object parse(String text) throws Exception;
    }

    // Ordered so that getType finds a subclass's name before its superclass's.
    private final Map<String, Builder> builders = new LinkedHashMap<String, Builder>();

    public DefaultTypemapModel() {
        add("string", String.class, text -> text);
        add("integer", Integer.class, text -> convert(new ToIntegerTypeConverter(), text));
        // The long, short, byte and float builders parse with valueOf, which throws
        // NumberFormatException on bad text.
        add("long", Long.class, Long::valueOf);
        add("short", Short.class, Short::valueOf);
        add("byte", Byte.class, Byte::valueOf);
        add("double", Double.class, text -> convert(new ToDoubleFormatTypeConverter(), text));
        add("float", Float.class, Float::valueOf);
        add("boolean", Boolean.class, text -> convert(new ToBooleanTypeConverter(), text));
        // Parses a Date first, then carries its milliseconds over into a Timestamp.
        add("timestamp", Timestamp.class, text -> new Timestamp(((Date) convert(new ToDateTypeConverter(), text)).getTime()));
        add("date", Date.class, text -> convert(new ToDateTypeConverter(), text));
        add("decimal", BigDecimal.class, BigDecimal::new);
        add("geometry", Geometry.class, text -> convert(new ToGeometryTypeConverter(), text));
        add("url", URL.class, text -> convert(new ToURLTypeConverter(), text));
        add("color", Color.class, text -> convert(new ToColorTypeConverter(), text));
        // Any non-empty text throws. Empty or null text still gives null, because build checks for
        // it before the parser runs.
        add("bytes", byte[].class, text -> {
            throw new UnsupportedOperationException("Bytes are not read from text");
        });
        add("object", Object.class, text -> text);
    }

    public static DefaultTypemapModel getInstance() {
        return instance;
    }

    public Builder getBuilder(final String typeName) throws Exception {
        final Builder builder = builders.get(typeName);
        if (builder == null) {
            // Also thrown for a null name, because no builder is stored under null.
            throw new IllegalArgumentException("Unknown type " + typeName);
        }
        return builder;
    }

    /**
     * Example: Timestamp.class matches timestamp before it reaches date. A class unrelated to
     * every listed type matches the object entry.
     */
    public String getType(final Class type) {
        for (final Map.Entry<String, Builder> entry : builders.entrySet()) {
            if (entry.getValue().getType().isAssignableFrom(type)) {
                return entry.getKey();
            }
        }
        // Reached only when no builder's class is assignable from the given class, for example a
        // primitive class such as int.class.
        return "object";
    }

    private static Object convert(final AbstractTypeConverter converter, final String text) throws Exception {
        final Object value = converter.convert(text);
        if (value == null) {
            // Example: the color builder given red fails the pattern, so the converter returns
            // null and this throws Cannot convert red to Color. Exceptions the converter itself
            // throws pass through unchanged.
            throw new IllegalArgumentException("Cannot convert " + text + " to " + converter.getType().getSimpleName());
        }
        return value;
    }

    private void add(final String name, final Class type, final Parser parser) {
        builders.put(name, new Builder() {
            public Class getType() {
                return type;
            }

            public Object build(final String text) throws Exception {
                return text == null || text.isEmpty() ? null : parser.parse(text);
            }
        });
    }
}
