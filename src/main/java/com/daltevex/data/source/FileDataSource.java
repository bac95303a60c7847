package com.daltevex.data.source;

import com.daltevex.data.table.SimpleTableModel;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.swing.ProgressMonitorInputStream;
import javax.swing.table.TableModel;

/**
 * Base of the file loaders: the file's URL, its stream and the table of the values read.
 */
abstract class FileDataSource {
    protected final URL url;

    FileDataSource(URL url) {
        this.url = url;
    }

    /**
     * With a parent component, a progress monitor shows the reading.
     */
    protected InputStream open(Component parent) throws IOException {
        final InputStream in = url.openStream();
        return parent == null ? in : new ProgressMonitorInputStream(parent, "Reading " + url.getFile(), in);
    }

    /**
     * Each column's class is the common class of its values, String when it has none.
     */
    protected static TableModel createTableModel(String[] names, List<Object[]> rows) {
        final Class[] classes = new Class[names.length];
        for (int j = 0; j < names.length; j++) {
            Class type = null;
            for (Object[] row : rows) {
                if (row[j] != null) {
                    type = type == null ? row[j].getClass() : type;
                    while (!type.isInstance(row[j])) {
                        type = type.getSuperclass();
                    }
                }
            }
            classes[j] = type == null ? String.class : type;
        }
        return new SimpleTableModel(names, classes, rows.toArray(new Object[0][]));
    }
}
