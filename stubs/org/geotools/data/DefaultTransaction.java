// Stand-in for GeoTools' org.geotools.data.DefaultTransaction: holds the stores' writes until commit.
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultTransaction implements Transaction {
    private final List<Write> writes = new ArrayList<>();

    /** A store's pending write (not a GeoTools member). */
    public interface Write {
        void run() throws IOException;
    }

    /** The handle is only a name: unused here. */
    public DefaultTransaction(String handle) {
    }

    public void add(Write write) {
        writes.add(write);
    }

    @Override
    public void commit() throws IOException {
        for (Write write : writes) {
            write.run();
        }
        writes.clear();
    }

    @Override
    public void rollback() {
        writes.clear();
    }

    @Override
    public void close() {
        writes.clear();
    }
}
