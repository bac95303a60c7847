package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;

/**
 * Receives a frame in order: the header (a type and a name for each column), then the cells of each
 * row. hasNext is true for every column but the last.
 */
public interface DataFrameWriter {

    void writeType(Class type, boolean hasNext) throws IOException;

    void writeColumnName(String name, boolean hasNext) throws IOException;

    void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException;

    void nextColumn(boolean hasNext) throws IOException;

    void nextRow() throws IOException;

    void close() throws IOException;
}
