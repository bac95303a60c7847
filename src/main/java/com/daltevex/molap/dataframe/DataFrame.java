package com.daltevex.molap.dataframe;

import com.daltevex.molap.series.Series;

/**
 * A table of values under row keys R and column keys C. Keys also have addresses, their positions
 * from 0.
 */
public interface DataFrame<R, C, V> {

    int getRowCount();

    int getColumnCount();

    R getRowKey(int address);

    C getColumnKey(int address);

    int getRowAddress(R row);

    int getColumnAddress(C column);

    Iterable<R> rows();

    Iterable<C> columns();

    Class getRowClass(R row);

    Class getColumnClass(C column);

    String getColumnName(C column);

    V getValueAt(R row, C column);

    Series<C, ?> getRow(R row);

    Series<R, V> getColumn(C column);

    /**
     * @return this frame with one more column: the series' value for the key made of each row's
     * values in the key columns
     */
    DataFrame join(Series series, String[] keyColumnNames);

    /**
     * The frame holds the listener weakly: the caller keeps a reference for as long as it listens.
     */
    void addWeakDataFrameListener(DataFrameListener listener);
}
