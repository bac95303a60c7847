// Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature: the values of one feature, by attribute.
package org.opengis.feature.simple;

public class SimpleFeature {
    private final Object[] values;

    public SimpleFeature(Object[] values) {
        this.values = values;
    }

    public Object getAttribute(int index) {
        return values[index];
    }
}
