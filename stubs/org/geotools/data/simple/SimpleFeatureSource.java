// Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureSource.
package org.geotools.data.simple;

import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureSource {

    /**
     * Only member here; the GeoTools interface declares many more.
     */
    SimpleFeatureType getSchema();
}
