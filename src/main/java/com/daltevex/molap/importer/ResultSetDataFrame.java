/*
 * Reads every row of a JDBC ResultSet into memory at construction and serves the rows as a data
 * frame keyed by row position and column label. Column classes come from the DatabaseDriver when
 * one is given, and otherwise from JDBCTypes applied to the JDBC type code; each value is then
 * read with the getter for its class. Duplicate labels get numeric suffixes so they can key a
 * unique column index. An optional AutoConverter then rewrites column classes and values in place,
 * and one change event fires if any column reported a change.
 */
package com.daltevex.molap.importer;

import com.daltevex.data.db.DatabaseDriver;
import com.daltevex.data.db.JDBCTypes;
import com.daltevex.molap.dataframe.AbstractDataFrame;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DataFrameEvent;
import com.daltevex.molap.index.DefaultUniqueIndex;
import com.daltevex.molap.index.IntegerUniqueIndex;
import com.daltevex.molap.index.UniqueIndex;
import com.daltevex.molap.series.Series;
import com.daltevex.type.convert.AutoConverter;
import com.daltevex.type.convert.TypeConverter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>ResultSetDataFrame</code> implements a data frame with row and column metadata read from the provided <code>ResultSet</code>.
 */
public class ResultSetDataFrame extends AbstractDataFrame<Integer, String, Object> {
    /**
     * Holds the unique column labels; its addresses are the positions used in columnClasses and as
     * the second index of values.
     */
    private DefaultUniqueIndex<String> columnIndex;
    private UniqueIndex<Integer> rowIndex;
    /**
     * One array per row, in result set order, each holding one value per column; convertColumns
     * may replace entries.
     */
    private Object[][] values;
    /**
     * Class per column position; setType replaces entries during conversion.
     */
    private Class[] columnClasses;

    public ResultSetDataFrame(ResultSet resultSet) throws SQLException {
        // Reads with no driver and no converter, so JDBCTypes picks the column classes and no
        // conversion runs.
        this(null, resultSet, null);
    }

    public ResultSetDataFrame(DatabaseDriver databaseDriver, ResultSet resultSet, AutoConverter converter) throws SQLException {
        Map valueCache = newValueCache();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        columnClasses = new Class[columnCount];
        String[] columnNames = new String[columnCount];
        // JDBC columns are numbered from 1 and the arrays from 0, hence i-1 throughout.
        for (int i = 1; i <= columnCount; i++) {
            // Uses the label, which reflects an SQL alias, rather than the underlying column name.
            columnNames[i-1] = metaData.getColumnLabel(i);
            if (databaseDriver != null) {
                columnClasses[i-1] = databaseDriver.getColumnType(metaData, i);
            } else {
                columnClasses[i-1] = JDBCTypes.getType(metaData.getColumnType(i));
            }
        }

        List<Object[]> rowList = new ArrayList<Object[]>();
        // The whole result set is consumed here, leaving the cursor after the last row.
        while (resultSet.next()) {
            Object[] row = new Object[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                Class columnClass = columnClasses[i-1];
                if (databaseDriver != null) {
                    row[i-1] = databaseDriver.getColumnValue(resultSet, columnClass, i);
                } else {
                    Object value;
                    // Classes are compared exactly, so a class not listed here, even a subclass of
                    // a listed one, falls through to getObject.
                    if (columnClass.equals(String.class)) {
                        value = resultSet.getString(i);
                    } else if (columnClass.equals(Byte.class)) {
                        value = resultSet.getByte(i);
                    } else if (columnClass.equals(Short.class)) {
                        value = resultSet.getShort(i);
                    } else if (columnClass.equals(Integer.class)) {
                        value = resultSet.getInt(i);
                    } else if (columnClass.equals(Long.class)) {
                        value = resultSet.getLong(i);
                    } else if (columnClass.equals(Float.class)) {
                        value = resultSet.getFloat(i);
                    } else if (columnClass.equals(Double.class)) {
                        value = resultSet.getDouble(i);
                    } else if (columnClass.equals(BigDecimal.class)) {
                        value = resultSet.getBigDecimal(i);
                    } else if (columnClass.equals(Boolean.class)) {
                        value = resultSet.getBoolean(i);
                    } else if (columnClass.equals(Date.class)) {
                        // This branch matches java.util.Date, as imported in this file, and stores
                        // whatever getDate returns.
                        value = resultSet.getDate(i);
                    } else if (columnClass.equals(Timestamp.class)) {
                        value = resultSet.getTimestamp(i);
                    } else {
                        // Falls back to the driver's own object and logs the unmatched class to
                        // standard error.
                        value = resultSet.getObject(i);
                        System.err.println("Unknown class " + columnClass + " for value " + value);
                    }
                    // Getters such as getInt return 0 or false for SQL NULL, so wasNull is what
                    // turns those results back into null.
                    if (resultSet.wasNull()) {
                        value = null;
                    }
                    row[i-1] = cacheValue(valueCache, value);
                }
            }
            rowList.add(row);
        }
        // Copied into a plain array so getValueAt can index rows directly.
        values = new Object[rowList.size()][];
        for (int i = 0; i < rowList.size(); i++) {
            values[i] = rowList.get(i);
        }
        String[] uniqueColumnNames = new String[columnNames.length];
        Set<String> usedNames = new HashSet<String>();
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i] != null) {
                // The interned label is checked against names already taken. On a clash, suffixes
                // -0, -1 and so on are added to the original label, so "id", "id", "id" become
                // "id", "id-0", "id-1".
                String name = columnNames[i].intern();
                int counter = 0;
                while (usedNames.contains(name)) {
                    name = columnNames[i] + "-" + counter++;
                }
                uniqueColumnNames[i] = name;
                usedNames.add(name);
            } else {
                // A null label is named after its zero-based column position, for example "2" for
                // the third column.
                uniqueColumnNames[i] = Integer.toString(i);
            }
        }
        columnIndex = new DefaultUniqueIndex<String>(uniqueColumnNames);
        // Row keys run from 0 to rowCount-1, matching positions in values; with no rows the range
        // is 0 to -1.
        rowIndex = new IntegerUniqueIndex(0, values.length - 1);

        // Conversion runs last because its callbacks go through getColumnClass and getValueAt,
        // which need columnIndex to be built.
        if (converter != null) {
            convertColumns(converter);
        }
    }

    // TODO Move up
    private HashMap<Object, Object> newValueCache() {
        return null;
    }

    // TODO Move up
    private static Object cacheValue(Map valueCache, Object value) {
        return value;
    }

    @Override
    public DefaultUniqueIndex<String> getColumnIndex() {
        return columnIndex;
    }

    public UniqueIndex<Integer> getRowIndex() {
        return rowIndex;
    }

    @Override
    public Class getRowClass(Integer rowKey) {
        return Object.class;
    }

    @Override
    public Class getColumnClass(String columnKey) {
        // Maps the label to its position through the column index.
        return columnClasses[getColumnIndex().getAddress(columnKey)];
    }

    @Override
    public Object getValueAt(Integer rowKey, String columnKey) {
        // The row key is used directly as an array index, which works because row keys start at 0.
        return values[rowKey.intValue()][getColumnIndex().getAddress(columnKey)];
    }

    @Override
    public Series<String, ?> getRow(Integer rowKey) {
        return null;
    }

    @Override
    public DataFrame join(Series column, String[] columnNames) {
        return null;
    }


    /**
     * For each column, gives the converter an input that reads the column's current class, its
     * values by row position and the row count. It also gives an output that writes the new class
     * into columnClasses and the new values back into the same column of values.
     */
    private void convertColumns(AutoConverter autoTypeConverter) {
        boolean eventFired = false;

        for (int column = 0; column < getColumnCount(); column++) {
            final int c = column;
            // The results are ORed together, so one event follows the whole pass instead of one
            // per column.
            eventFired |= autoTypeConverter.convert(new TypeConverter.Input() {
                                                        public Class getType() {
                                                            return getColumnClass(getColumnKey(c));
                                                        }

                                                        public Object get(int row) {
                                                            // The int row is boxed to an Integer key, which is
                                                            // valid because row keys equal row positions.
                                                            return getValueAt(row, getColumnKey(c));
                                                        }

                                                        @Override
                                                        public int size() {
                                                            return getRowCount();
                                                        }
                                                    }
                    , new TypeConverter.Output() {
                @Override
                public void setType(Class type) {
                    columnClasses[c] = type;
                }

                public void set(int row, Object object) {
                    values[row][c] = object;
                }
            });
        }

        if (eventFired) {
            notifyDataFrameChanged(new DataFrameEvent(null, null, true));
        }
    }

}
