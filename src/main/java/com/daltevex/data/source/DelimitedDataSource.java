package com.daltevex.data.source;

import com.daltevex.data.table.SimpleTableModel;
import com.daltevex.data.typemap.TypemapModel;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Reads delimited text as DelimitedStreamDataFrameWriter writes it: a header line of names, then
 * one line per row. A field holding the delimiter, a quote or a line break is in double quotes,
 * with inner quotes doubled, and may span lines. An empty field is null.
 */
abstract class DelimitedDataSource extends FileDataSource {
    private final String charset;
    private final char delimiter;

    DelimitedDataSource(URL url, String charset, char delimiter) {
        super(url);
        this.charset = charset;
        this.delimiter = delimiter;
    }

    /**
     * Columns are String, except that a column with a Builder (by position) holds the Builder's
     * type.
     */
    protected TableModel read(Component parent, boolean trim, boolean skipEmptyLines, TypemapModel.Builder[] columnTypes) throws IOException {
        String[] names = null;
        final List<Object[]> rows = new ArrayList<Object[]>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(parent), charset))) {
            List<String> fields;
            while ((fields = readRecord(reader, trim)) != null) {
                if (skipEmptyLines && fields.size() == 1 && fields.get(0) == null) {
                    continue;
                }
                if (names == null) {
                    names = fields.toArray(new String[0]);
                    continue;
                }
                final Object[] row = new Object[names.length];
                for (int j = 0; j < row.length && j < fields.size(); j++) {
                    final TypemapModel.Builder builder = j < columnTypes.length ? columnTypes[j] : null;
                    final String text = fields.get(j);
                    try {
                        row[j] = builder == null || text == null ? text : builder.build(text);
                    } catch (Exception e) {
                        throw new IOException("Row " + (rows.size() + 1) + ", column " + names[j] + ": " + text, e);
                    }
                }
                rows.add(row);
            }
        }

        names = names == null ? new String[0] : names;
        final Class[] classes = new Class[names.length];
        for (int j = 0; j < names.length; j++) {
            classes[j] = j < columnTypes.length && columnTypes[j] != null ? columnTypes[j].getType() : String.class;
        }
        return new SimpleTableModel(names, classes, rows.toArray(new Object[0][]));
    }

    /**
     * The fields of the next record, or null at the end of the input.
     */
    private List<String> readRecord(BufferedReader reader, boolean trim) throws IOException {
        int c = reader.read();
        if (c < 0) {
            return null;
        }

        final List<String> fields = new ArrayList<String>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (; ; c = reader.read()) {
            if (c == '"' && (quoted || field.length() == 0)) {
                if (quoted) {
                    // A doubled quote inside quotes stands for one quote
                    reader.mark(1);
                    if (reader.read() == '"') {
                        field.append('"');
                        continue;
                    }
                    reader.reset();
                }
                quoted = !quoted;
            } else if (quoted && c >= 0) {
                field.append((char) c);
            } else if (c == delimiter || c == '\n' || c < 0) {
                final String text = trim ? field.toString().trim() : field.toString();
                fields.add(text.isEmpty() ? null : text);
                if (c != delimiter) {
                    return fields;
                }
                field.setLength(0);
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
    }
}
