package com.daltevex.data.source;

import com.daltevex.data.typemap.TypemapModel;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

import javax.swing.table.TableModel;

/**
 * Loads a TSV file; a column with a Builder (by position, null for none) holds the Builder's type,
 * the others String.
 */
public class TabDelimitedDataSource extends DelimitedDataSource {

    public TabDelimitedDataSource(URL url, String charset) {
        super(url, charset, '\t');
    }

    public TableModel load(Component parent, boolean trim, TypemapModel.Builder... columnTypes) throws IOException, SQLException {
        return read(parent, trim, false, columnTypes);
    }
}
