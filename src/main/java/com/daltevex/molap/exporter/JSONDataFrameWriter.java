/*
 * Writes the rows of a data frame as a JSON object whose data array holds one object per row,
 * keyed by column name. Header names are stored by position in columnNames. writeCell, followed by
 * nextColumn for each cell, opens a record at column 0 and appends non-null values; each record is
 * closed when the next one starts or in close. escape is shared with the GeoJSON writer.
 */
package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JSONDataFrameWriter extends AbstractDataFrameWriter {
    private final OutputStreamWriter writer;

    /**
     * Incremented by nextRow. Records are closed only when it exceeds 1, which assumes one nextRow
     * after the header pass.
     */
    private int rowIndex = 0;
    private int columnCount;
    private int columnIndex = 0;
    /**
     * Set once a value is written to the current record, so later values get a comma and the first
     * does not.
     */
    private boolean recordHasValue;
    private Map<Integer, String> columnNames;
    private String lineSeparator;


    public JSONDataFrameWriter(OutputStreamWriter writer, int columnCount, String lineSeparator) throws IOException {
        this.writer = writer;
        this.columnCount = columnCount;
        this.columnNames = new HashMap<Integer, String>();

        this.lineSeparator = lineSeparator;

        writer.write("{");
        writer.write(lineSeparator);
        writer.write("\t\"data\": [");
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        columnNames.put(columnIndex, name);

        columnIndex++;
    }

    public void writeType(Class type, boolean hasNext) throws IOException {

    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        // Boundary at each record
        if (columnIndex == 0) {
            // With rowIndex 2 or more, a record from the previous row is still open and is closed
            // with a comma before the new one.
            if (rowIndex > 1) {
                writer.write("},");
            }

            writer.write(lineSeparator);
            writer.write("\t\t{");
            recordHasValue = false;

        } else if (value != null && recordHasValue) {
            writer.write(", ");
        }


        if (value != null) {
            recordHasValue = true;
            writer.write("\"" + escape(columnNames.get(columnIndex)) + "\": ");

            String text;
            if (value instanceof Date) {
                text = dateToString((Date) value);
            } else {
                text = value.toString();
            }

            // Numbers stay unquoted; a BigDecimal 2.50 prints 2.50 because toPlainString keeps its
            // scale. A String[] becomes an array of strings, and a Date, already formatted above,
            // is quoted like every other value.
            if (value instanceof Number) {
                text = numberToString((Number) value);

            } else if (value instanceof String[]) {
                String[] breadcrumb = (String[])value;
                String t = "[";

                for (int i = 0; i < breadcrumb.length; i++) {
                    t += "\"" + escape(breadcrumb[i]) + "\"";

                    if (i < breadcrumb.length - 1) {
                        t += ", ";
                    }
                }

                t += "]";
                text = t;

            } else {
                text = "\"" + escape(text) + "\"";
            }

            writer.write(text);
        }
    }

    static String escape(String s) {
        // A null input yields an empty string rather than failing.
        if (s == null || s.length() == 0) {
            return "";
        }

        char c;
        int i;
        int len = s.length();
        StringBuilder sb = new StringBuilder(len + 4);
        String t;

        for (i = 0; i < len; i += 1) {
            c = s.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                // A slash is escaped with a backslash, which JSON allows but does not require.
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    // Other control characters become a backslash, the letter u and 4 hex digits:
                    // for 0x1f, t is 0001f, whose last 4 characters give 001f. Characters from
                    // space upward, non-ASCII included, are copied unchanged.
                    if (c < ' ') {
                        t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }

        return sb.toString();
    }


    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        columnIndex++;
    }

    @Override
    public void nextRow() throws IOException {
        columnIndex = 0;
        rowIndex++;
    }

    @Override
    public void close() throws IOException {
        // Closes the last record when one was opened, by the same rowIndex rule as writeCell.
        if (rowIndex > 1) {
            writer.write("}");
        }

        writer.write(lineSeparator);
        writer.write("\t]");
        writer.write(lineSeparator);
        writer.write("}");

        writer.close();
    }
}
