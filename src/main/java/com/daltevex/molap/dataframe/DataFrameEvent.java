package com.daltevex.molap.dataframe;

/**
 * Tells that a frame changed: its values only, or its structure (rows or columns).
 */
public class DataFrameEvent {

    private final Object rowKey;
    private final Object columnKey;
    private final boolean structureChanged;

    /**
     * @param rowKey the changed row, null for any
     * @param columnKey the changed column, null for any
     */
    public DataFrameEvent(Object rowKey, Object columnKey, boolean structureChanged) {
        this.rowKey = rowKey;
        this.columnKey = columnKey;
        this.structureChanged = structureChanged;
    }

    public boolean isStructureChanged() {
        return structureChanged;
    }
}
