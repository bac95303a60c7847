/*
 * Writes a data frame as delimiter-separated text to a character stream, one line per row.
 * writeColumnName calls nextColumn itself, but after each writeCell the caller must call
 * nextColumn, and nextRow ends the line with the line separator. A field holding the delimiter, a
 * double quote or a newline is wrapped in quotes, with its inner quotes doubled.
 */
package com.daltevex.molap.exporter;

import com.daltevex.data.typemap.DefaultTypemapModel;
import com.daltevex.data.typemap.TypemapModel;
import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;

public class DelimitedStreamDataFrameWriter extends AbstractDataFrameWriter {
    private final OutputStreamWriter writer;

    private int rowIndex = 0;
    private int columnCount;
    private int columnIndex = 0;
    private String delimiter;
    private String lineSeparator;

    private TypemapModel typemapModel = new DefaultTypemapModel();

    public DelimitedStreamDataFrameWriter(OutputStreamWriter writer, int columnCount, String delimiter, String lineSeparator) {
        this.writer = writer;

        this.columnCount = columnCount;
        this.delimiter = delimiter;

        this.lineSeparator = lineSeparator;
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        if (name != null) {
            // For example a name a"b becomes "a""b", and with a comma delimiter x,y becomes "x,y".
            if (name.contains(delimiter) || name.contains("\"") || name.contains("\n")) {
                name = "\"" + name.replaceAll("\"", "\"\"") + "\"";
            }
            
            writer.write(name);
        }

        nextColumn(hasNext);
    }

    /**
     * Writes nothing, so the text output carries no type row.
     */
    public void writeType(Class type, boolean hasNext) throws IOException {
    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        // Write nothing if value is null
        if (value != null) {
            String text;

            if (value instanceof String[]) {
                // Write as period(.)-separated string
                String[] breadcrumb = (String[])value;
                // The breadcrumb parts are joined with periods, so {"a","b"} becomes a.b. A null
                // part becomes the text "null".
                text = new String();

                for (int i = 0; i < breadcrumb.length; i++) {
                    text += breadcrumb[i];

                    if (i < breadcrumb.length - 1) {
                        text += ".";
                    }
                }
            } else {
                // java.sql.Date is tested before java.util.Date because it is a subclass of it;
                // its own toString prints year-month-day. A java.sql.Timestamp is not a
                // java.sql.Date, so it goes to dateToString.
                if (value instanceof Date) {
                    text = value.toString();

                } else if (value instanceof java.util.Date) {
                    text = dateToString((java.util.Date)value);

                } else if (value instanceof Number) {
                    text = numberToString((Number)value);

                } else {
                    text = value.toString();
                }
            }

            // Conversion comes first so the quoting test sees the final text. A null value skips
            // all of this and leaves an empty field between two delimiters.
            if (text.contains(delimiter) || text.contains("\"") || text.contains("\n")) {
                text = "\"" + text.replaceAll("\"", "\"\"") + "\"";
            }

            writer.write(text);
        }
    }

    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        columnIndex++;
        if (hasNext) {
            // The delimiter goes only between columns, so no delimiter follows the last column
            // when the caller passes hasNext false.
            writer.write(delimiter);
        }
    }

    @Override
    public void nextRow() throws IOException {
        columnIndex = 0;
        rowIndex++;

        writer.write(lineSeparator);
    }

    @Override
    public void close() throws IOException {
        // Closing the stream writer also flushes whatever it still buffers.
        writer.close();
    }
}
