/*
 * Loads comma-separated text through DelimitedDataSource.read with no column types, so every value
 * stays text.
 */
package com.daltevex.data.source;

import com.daltevex.data.typemap.TypemapModel;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

import javax.swing.table.TableModel;

/**
 * Loads a CSV file into String columns.
 */
public class CommaDelimitedDataSource extends DelimitedDataSource {

    public CommaDelimitedDataSource(URL url, String charset) {
        super(url, charset, ',');
    }

    public TableModel load(Component parent, boolean trim, boolean skipEmptyLines) throws IOException, SQLException {
        // An empty Builder array means no column is typed, so each value is the field text or null
        // and each column class is String.
        return read(parent, trim, skipEmptyLines, new TypemapModel.Builder[0]);
    }
}
