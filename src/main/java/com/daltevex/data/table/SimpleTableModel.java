/*
 * Holds the names, classes and row-major values passed to the constructor and serves them through
 * the Swing TableModel getters. writeExternal writes a version, the sizes, the names and classes,
 * a presence flag per cell in row order, then the non-null values column by column in a form
 * chosen by the column class. readExternal lets a DefaultDataFrame read the stream and copies its
 * names, classes and values into fresh arrays.
 */
package com.daltevex.data.table;

import com.daltevex.molap.dataframe.DefaultDataFrame;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * A table of values in rows, with named and typed columns. Its externalized form is the one that
 * DefaultDataFrame.readExternal reads.
 */
public class SimpleTableModel extends AbstractTableModel implements Externalizable {

    private static final int VERSION = 1;

    private String[] columnNames;
    private Class[] columnClasses;
    private Object[][] rows;

    public SimpleTableModel() {
        // Externalizable needs this public no-argument constructor; it leaves an empty table for
        // readExternal to fill.
        this(new String[0], new Class[0], new Object[0][]);
    }

    public SimpleTableModel(String[] columnNames, Class[] columnClasses, Object[][] rows) {
        this.columnNames = columnNames;
        this.columnClasses = columnClasses;
        // The arrays are stored as given, so later changes the caller makes to them show through
        // the model.
        this.rows = rows;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses[column];
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount() {
        // The column count comes from the names, so the classes and every row need at least that
        // many entries.
        return columnNames.length;
    }

    public Object getValueAt(int row, int column) {
        return rows[row][column];
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(VERSION);
        output.writeInt(getRowCount());
        output.writeInt(getColumnCount());
        for (final String name : columnNames) {
            output.writeUTF(name);
        }
        for (final Class columnClass : columnClasses) {
            output.writeObject(columnClass);
        }
        // For a 2x2 table whose only null is at row 0, column 1, the flags go out as true, false,
        // true, true: row by row, while the values go column by column.
        for (final Object[] row : rows) {
            for (final Object value : row) {
                output.writeBoolean(value != null);
            }
        }
        for (int j = 0; j < columnNames.length; j++) {
            final Class columnClass = columnClasses[j];
            for (final Object[] row : rows) {
                final Object value = row[j];
                if (value == null) {
                    continue;
                }
                // The column class, not the value's own class, picks the form, so a non-null value
                // that is not an instance of it fails the cast.
                if (columnClass == Double.class) {
                    output.writeDouble((Double) value);
                } else if (columnClass == Float.class) {
                    output.writeFloat((Float) value);
                } else if (columnClass == Long.class) {
                    output.writeLong((Long) value);
                } else if (columnClass == Integer.class) {
                    output.writeInt((Integer) value);
                } else if (columnClass == Short.class) {
                    output.writeShort((Short) value);
                } else if (columnClass == Byte.class) {
                    output.writeByte((Byte) value);
                } else if (columnClass == Boolean.class) {
                    output.writeBoolean((Boolean) value);
                } else if (columnClass == BufferedImage.class) {
                    // An image goes out as its PNG bytes in a byte array.
                    final ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write((BufferedImage) value, "png", png);
                    output.writeObject(png.toByteArray());
                } else if (Geometry.class.isAssignableFrom(columnClass)) {
                    output.writeObject(new WKBWriter().write((Geometry) value));
                } else {
                    // Any other class, such as String or Date, goes through object serialization
                    // and must be Serializable.
                    output.writeObject(value);
                }
            }
        }
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        final DefaultDataFrame<Object> frame = new DefaultDataFrame<Object>();
        frame.readExternal(input);
        // Fresh arrays replace the old ones, sized from the frame, and each value is fetched by
        // row index and column key.
        columnNames = new String[frame.getColumnCount()];
        columnClasses = new Class[columnNames.length];
        rows = new Object[frame.getRowCount()][columnNames.length];
        for (int j = 0; j < columnNames.length; j++) {
            columnNames[j] = frame.getColumnKey(j);
            columnClasses[j] = frame.getColumnClass(columnNames[j]);
            for (int i = 0; i < rows.length; i++) {
                rows[i][j] = frame.getValueAt(i, columnNames[j]);
            }
        }
    }
}
