// Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStoreFactory ("url" parameter only).
package org.geotools.data.shapefile;

import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Map;

public class ShapefileDataStoreFactory {

    /**
     * A charset parameter has no effect; the .dbf text is always UTF-8.
     */
    public ShapefileDataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
        try {
            return new ShapefileDataStore(Paths.get(((URL) params.get("url")).toURI()).toFile());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
