/*
 * Read-only Swing table view over a data frame that translates row and column positions into the
 * frame's keys and forwards each read to the frame. A listener on the frame turns its change
 * events into table structure or data change events, which are delivered on the Swing event
 * thread.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.data.table.AbstractTableModel;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DataFrameEvent;
import com.daltevex.molap.dataframe.DataFrameListener;

import javax.swing.SwingUtilities;

public class DataFrameTableModel<R, C, V> extends AbstractTableModel {

    private final DataFrame<R, C, V> frame;

    /**
     * Kept in a field so that this model holds a reference to the listener for its own lifetime.
     */
    private final DataFrameListener frameListener = new DataFrameListener() {
        public void dataFrameChanged(final DataFrameEvent event) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (event.isStructureChanged()) {
                        fireTableStructureChanged();
                    } else {
                        fireTableDataChanged();
                    }
                }
            };
            // Table events must reach listeners on the event dispatch thread. Calls already on
            // that thread fire at once; calls from other threads are queued with invokeLater and
            // arrive later, in the order they were posted.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    };

    public DataFrameTableModel(DataFrame<R, C, V> frame) {
        this.frame = frame;
        frame.addWeakDataFrameListener(frameListener);
    }

    @Override
    public String getColumnName(int columnIndex) {
        final C columnKey = frame.getColumnKey(columnIndex);
        // A null column key gives a null column name.
        return columnKey != null ? columnKey.toString() : null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return frame.getColumnClass(frame.getColumnKey(columnIndex));
    }

    @Override
    public int getRowCount() {
        return frame.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return frame.getColumnCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Positions are translated into row and column keys on every cell read.
        return frame.getValueAt(frame.getRowKey(rowIndex), frame.getColumnKey(columnIndex));
    }
}
