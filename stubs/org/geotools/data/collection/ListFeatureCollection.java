// Stand-in for GeoTools' org.geotools.data.collection.ListFeatureCollection: features held in a list.
package org.geotools.data.collection;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import java.util.List;

public class ListFeatureCollection {
    private final List<SimpleFeature> features;

    /** The features are taken as they are: the store writes them with its own schema. */
    public ListFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.features = features;
    }

    public List<SimpleFeature> getFeatures() {
        return features;
    }
}
