/*
 * Presents a source frame under new row and column keys, which a recipe builds once. New keys and
 * source keys are matched by address. Reads and writes turn a new key into its address, then into
 * the source key at that address, and go to the source.
 */
package com.daltevex.molap.dataframe;

import com.daltevex.molap.index.UniqueIndex;
import com.daltevex.molap.series.Series;

/**
 * A view of a source frame under other keys: the row at address i is the source's row at address
 * i, and likewise the columns.
 */
public class ReIndexedDataFrame<R, C, V> extends AbstractDataFrame<R, C, V> implements MutableDataFrame<R, C, V> {

    /**
     * Builds the new keys, one for each address of the source.
     */
    public interface ReIndexRecipe<R, C> {
        UniqueIndex<R> buildRowIndex();

        UniqueIndex<C> buildColumnIndex();
    }

    private final DataFrame source;
    private final UniqueIndex<R> rowIndex;
    private final UniqueIndex<C> columnIndex;

    public ReIndexedDataFrame(DataFrame source, ReIndexRecipe<R, C> recipe) {
        this.source = source;
        this.rowIndex = recipe.buildRowIndex();
        this.columnIndex = recipe.buildColumnIndex();
    }

    public UniqueIndex<R> getRowIndex() {
        return rowIndex;
    }

    public UniqueIndex<C> getColumnIndex() {
        return columnIndex;
    }

    private Object sourceColumn(C column) {
        // Example: with new columns a and b over source columns x and y, column b has address 1
        // and so maps to y.
        return source.getColumnKey(columnIndex.getAddress(column));
    }

    public Class getRowClass(R row) {
        // Row classes are not tracked per row; every row reports Object.
        return Object.class;
    }

    public Class getColumnClass(C column) {
        return source.getColumnClass(sourceColumn(column));
    }

    public V getValueAt(R row, C column) {
        final int rowAddress = rowIndex.getAddress(row);
        final int columnAddress = columnIndex.getAddress(column);
        // A key unknown to either new index has address -1 and gives null without touching the
        // source.
        return rowAddress >= 0 && columnAddress >= 0 ? (V) source.getValueAt(source.getRowKey(rowAddress), sourceColumn(column)) : null;
    }

    public void setValueAt(R row, C column, V value) {
        ((MutableDataFrame) source).setValueAt(source.getRowKey(rowIndex.getAddress(row)), sourceColumn(column), value);
    }

    public Series<C, ?> getRow(R row) {
        return null;
    }

    public DataFrame join(Series series, String[] keyColumnNames) {
        return null;
    }
}
