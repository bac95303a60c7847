package com.daltevex.data.table;

/**
 * Base of the table models: the Swing one, with its listeners and fireTable… events.
 */
public abstract class AbstractTableModel extends javax.swing.table.AbstractTableModel {
}
