package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

/**
 * Well-known text to geometries, typed by the common class of the values (Point when all are
 * points, Geometry when mixed).
 */
public class ToGeometryTypeConverter extends AbstractTypeConverter {

    private final WKTReader reader = new WKTReader();

    public ToGeometryTypeConverter() {
        super(Geometry.class);
    }

    public Object convert(final Object value) throws ParseException {
        if (value instanceof Geometry) {
            return value;
        }
        return value instanceof String ? reader.read((String) value) : null;
    }

    public Class getType() {
        return common != null ? common : super.getType();
    }
}
