// Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeBuilder.
package org.geotools.feature.simple;

import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeatureType;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeatureTypeBuilder {
    private String name;
    private DefaultGeographicCRS crs;
    private final List<String> names = new ArrayList<>();
    private final List<Class> bindings = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Takes only DefaultGeographicCRS here; GeoTools takes any CoordinateReferenceSystem.
     */
    public void setCRS(DefaultGeographicCRS crs) {
        this.crs = crs;
    }

    public void add(String name, Class binding) {
        names.add(name);
        bindings.add(binding);
    }

    public SimpleFeatureType buildFeatureType() {
        return new SimpleFeatureType(name, crs, new ArrayList<>(names), new ArrayList<>(bindings));
    }
}
