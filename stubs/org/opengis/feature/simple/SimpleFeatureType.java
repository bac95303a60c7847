// Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType: a name, a CRS and typed attributes.
package org.opengis.feature.simple;

import org.geotools.referencing.crs.DefaultGeographicCRS;

import java.util.List;

public class SimpleFeatureType {
    private final String typeName;
    private final DefaultGeographicCRS crs;
    private final List<String> names;
    private final List<Class> bindings;

    public SimpleFeatureType(String typeName, DefaultGeographicCRS crs, List<String> names, List<Class> bindings) {
        this.typeName = typeName;
        this.crs = crs;
        this.names = names;
        this.bindings = bindings;
    }

    public String getTypeName() {
        return typeName;
    }

    public DefaultGeographicCRS getCoordinateReferenceSystem() {
        return crs;
    }

    public int getAttributeCount() {
        return names.size();
    }

    public String getAttributeName(int index) {
        return names.get(index);
    }

    public Class getBinding(int index) {
        return bindings.get(index);
    }

    /**
     * Formats as name(attribute:Binding, ...), such as roads(the_geom:LineString, name:String),
     * for the stubs' error messages; GeoTools' toString differs.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(typeName + "(");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(names.get(i)).append(':').append(bindings.get(i).getSimpleName());
        }
        return sb.append(')').toString();
    }
}
