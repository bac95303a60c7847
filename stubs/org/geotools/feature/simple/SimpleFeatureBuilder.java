// Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureBuilder: values added in attribute order.
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeatureBuilder {
    private final SimpleFeatureType type;
    private final List<Object> values = new ArrayList<>();

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
    }

    public void add(Object value) {
        values.add(value);
    }

    /** The id is ignored: a shapefile's features are numbered by position. */
    public SimpleFeature buildFeature(String id) {
        if (values.size() != type.getAttributeCount()) {
            throw new IllegalArgumentException(values.size() + " values for " + type);
        }
        SimpleFeature feature = new SimpleFeature(values.toArray());
        values.clear();
        return feature;
    }
}
