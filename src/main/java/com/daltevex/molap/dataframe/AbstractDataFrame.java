/*
 * Supplies a DataFrame's keys, addresses, counts and columns by delegating to the row and column
 * indexes that subclasses provide. Values, classes, rows and joins are left to the subclasses. It
 * also keeps a list of weakly held listeners, which subclasses notify through
 * notifyDataFrameChanged. Columns are returned as live views that read and write through the
 * frame.
 */
package com.daltevex.molap.dataframe;

import com.daltevex.molap.index.UniqueIndex;
import com.daltevex.molap.series.AbstractSeries;
import com.daltevex.molap.series.MutableSeries;
import com.daltevex.molap.series.Series;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keys, counts and columns built on the row and column indexes, and the listeners.
 */
public abstract class AbstractDataFrame<R, C, V> implements DataFrame<R, C, V> {

    /**
     * Weak references let a listener be collected when nothing else holds it. Cleared entries are
     * pruned on the next notification, and the copy-on-write list allows that removal
     * mid-iteration.
     */
    private final List<WeakReference<DataFrameListener>> listeners = new CopyOnWriteArrayList<WeakReference<DataFrameListener>>();

    public abstract UniqueIndex<R> getRowIndex();

    public abstract UniqueIndex<C> getColumnIndex();

    public int getRowCount() {
        return getRowIndex().getSize();
    }

    public int getColumnCount() {
        return getColumnIndex().getSize();
    }

    public R getRowKey(int address) {
        return getRowIndex().getKey(address);
    }

    public C getColumnKey(int address) {
        return getColumnIndex().getKey(address);
    }

    public int getRowAddress(R row) {
        return getRowIndex().getAddress(row);
    }

    public int getColumnAddress(C column) {
        return getColumnIndex().getAddress(column);
    }

    public Iterable<R> rows() {
        return getRowIndex().keys();
    }

    public Iterable<C> columns() {
        return getColumnIndex().keys();
    }

    /**
     * A null column key gives a null name instead of throwing.
     */
    public String getColumnName(C column) {
        return column != null ? column.toString() : null;
    }

    public Series<R, V> getColumn(C column) {
        // Each call makes a new view that stores only the column key, so it reflects later changes
        // to the frame.
        return new ColumnSeries(column);
    }

    public void addWeakDataFrameListener(DataFrameListener listener) {
        listeners.add(new WeakReference<DataFrameListener>(listener));
    }

    protected void notifyDataFrameChanged(DataFrameEvent event) {
        for (WeakReference<DataFrameListener> reference : listeners) {
            final DataFrameListener listener = reference.get();
            if (listener != null) {
                listener.dataFrameChanged(event);
            } else {
                listeners.remove(reference);
            }
        }
    }

    /**
     * A column of this frame, read and, where the frame is mutable, written through the frame.
     */
    private class ColumnSeries extends AbstractSeries<R, V> implements MutableSeries<R, V> {

        private final C column;

        private ColumnSeries(C column) {
            this.column = column;
        }

        public V get(R row) {
            return getValueAt(row, column);
        }

        /**
         * Works only when the concrete frame implements MutableDataFrame; otherwise the cast
         * throws ClassCastException.
         */
        public void set(R row, V value) {
            ((MutableDataFrame<R, C, V>) AbstractDataFrame.this).setValueAt(row, column, value);
        }

        /**
         * Keys and addresses are the frame's row keys and addresses, so the series has one entry
         * per row.
         */
        public R getKey(int address) {
            return getRowKey(address);
        }

        public int getAddress(R row) {
            return getRowAddress(row);
        }

        public int size() {
            return getRowCount();
        }

        public Iterable<R> keys() {
            return rows();
        }

        public Object getName() {
            return column;
        }

        public Class getType() {
            return getColumnClass(column);
        }
    }
}
