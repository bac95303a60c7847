// Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureStore.
package org.geotools.data.simple;

import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;

import java.io.IOException;

public interface SimpleFeatureStore extends SimpleFeatureSource {

    void setTransaction(Transaction transaction);

    /**
     * Void here; GeoTools returns the added features' ids.
     */
    void addFeatures(ListFeatureCollection features) throws IOException;
}
