/*
 * Adapts a Swing TableModel to the mutable data frame interface, using integer row keys equal to
 * row positions and column names as column keys. Reads and writes go straight to the table model
 * after a column name is turned into its position through a lazily built column index. Any table
 * model event discards both cached indexes and is reported to data frame listeners as a structure
 * change.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.molap.dataframe.AbstractDataFrame;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DataFrameEvent;
import com.daltevex.molap.dataframe.MutableDataFrame;
import com.daltevex.molap.index.DefaultUniqueIndex;
import com.daltevex.molap.index.IntegerUniqueIndex;
import com.daltevex.molap.index.MultiKey;
import com.daltevex.molap.index.UniqueIndex;
import com.daltevex.molap.series.AbstractSeries;
import com.daltevex.molap.series.Series;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableModelDataFrame extends AbstractDataFrame<Integer, String, Object> implements MutableDataFrame<Integer, String, Object> {
    private final TableModel tableModel;
    /**
     * Null means the index has not been built yet or has been invalidated.
     */
    private UniqueIndex<Integer> rowIndexCache = null;
    private UniqueIndex<String> columnIndexCache = null;

    public TableModelDataFrame(TableModel tableModel) {
        this.tableModel = tableModel;
        // The table model holds this listener, and the listener refers to this frame, so the frame
        // stays reachable as long as the table model is.
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                rowIndexCache = null;
                columnIndexCache = null;
                // TODO: Incremental events
                notifyDataFrameChanged(new DataFrameEvent(null, null, true));
            }
        });
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public Class getRowClass(Integer row) {
        // Rows have no type of their own, so Object is reported for every key.
        return Object.class;
    }

    public Class getColumnClass(String column) {
        return tableModel.getColumnClass(getColumnIndex().getAddress(column));
    }

    public Object getValueAt(Integer row, String column) {
        // The row key is used directly as the table model row, which relies on row keys being the
        // positions 0 to rowCount-1.
        return tableModel.getValueAt(row, getColumnIndex().getAddress(column));
    }

    public void setValueAt(Integer row, String column, Object value) {
        // TableModel.setValueAt takes the value first, then the row and the column.
        tableModel.setValueAt(value, row, getColumnIndex().getAddress(column));
    }

    public Series<String, ?> getRow(Integer row) {
        return null;
    }

    public Series<Integer, Object> getColumn(String column) {
        // The returned series is a live view: its values and size are read through the frame on
        // every call.
        return new ColumnSeries(column);
    }

    public Iterable<Integer> rows() {
        return getRowIndex().keys();
    }

    public Iterable<String> columns() {
        return getColumnIndex().keys();
    }

    public Integer getRowKey(int i) {
        return getRowIndex().getKey(i);
    }

    public String getColumnKey(int i) {
        return getColumnIndex().getKey(i);
    }

    public int getRowAddress(Integer row) {
        return getRowIndex().getAddress(row);
    }

    public int getColumnAddress(String column) {
        return getColumnIndex().getAddress(column);
    }

    public int getRowCount() {
        // Counts come straight from the table model, not from the cached indexes.
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public MutableDataFrame<MultiKey, String, Object> reindexRows(String... keyColumnNames) {
        return null;
    }

    public DataFrame join(Series series, String[] keyColumnNames) {
        return null;
    }

    public UniqueIndex<Integer> getRowIndex() {
        if (rowIndexCache == null) {

            // Row keys run from 0 to rowCount-1; for example, 3 rows give keys 0, 1 and 2, and an
            // empty table gives the bounds 0 and -1.
            rowIndexCache = new IntegerUniqueIndex(0, tableModel.getRowCount() - 1);

        }

        return rowIndexCache;
    }

    public UniqueIndex<String> getColumnIndex() {
        if (columnIndexCache == null) {

            // Names are captured when the index is built and reused until a table model event
            // clears the cache.
            final String[] names = new String[tableModel.getColumnCount()];

            for (int i=0; i<tableModel.getColumnCount(); i++) {
               names[i] = tableModel.getColumnName(i);
            }

            columnIndexCache = new DefaultUniqueIndex<String>(names);

        }

        return columnIndexCache;
    }

    /**
     * One column viewed as a series keyed by row number; each call delegates to the enclosing
     * frame, so it reflects the current table contents.
     */
    private class ColumnSeries extends AbstractSeries<Integer, Object> {

        private final String columnName;

        private ColumnSeries(String columnName) {
            // The null check applies only when assertions are enabled.
            assert columnName != null;
            this.columnName = columnName;
        }

        public Object getName() {
            return columnName;
        }

        public Class getType() {
            return getColumnClass(columnName);
        }

        public Object valueAt(Integer key) {
            return getValueAt(key, columnName);
        }

        public Integer keyAt(int i) {
            return getRowKey(i);
        }

        public int size() {
            return getRowCount();
        }

        public int addressOf(Integer key) {
            return getRowAddress(key);
        }

        public Iterable<Integer> keys() {
            return rows();
        }

        public <L> Series<L, Object> reindex(L... keys) {
            return null;
        }

        public Series<Integer, Object> head(int size) {
            return null;
        }

        public Series<Integer, Object> tail(int size) {
            return null;
        }

        /**
         * The overridden accessors forward to the series' own keyed methods, and those methods
         * delegate to the frame.
         */
        @Override
        public int getAddress(Integer key) {
            return addressOf(key);
        }

        @Override
        public Integer getKey(int i) {
            return keyAt(i);
        }

        @Override
        public Object get(Integer key) {
            return valueAt(key);
        }
    }
}
