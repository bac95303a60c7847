// Stand-in for GeoTools' org.geotools.data.Transaction (only what the shapefile export calls).
package org.geotools.data;

import java.io.Closeable;
import java.io.IOException;

public interface Transaction extends Closeable {

    void commit() throws IOException;

    void rollback() throws IOException;
}
