package com.daltevex.data.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * How to reach a kind of database and how to read its columns.
 */
public interface DatabaseDriver {

    /**
     * @return the class name of the JDBC driver, loaded before connecting
     */
    String getDriverClassName();

    String getURL(String host, String database);

    default Class getColumnType(ResultSetMetaData metaData, int column) throws SQLException {
        return JDBCTypes.getType(metaData.getColumnType(column));
    }

    /**
     * @return the value of the column in the current row as the given class, null for SQL NULL
     */
    default Object getColumnValue(ResultSet resultSet, Class type, int column) throws SQLException {
        final Object value;
        if (type == String.class) {
            value = resultSet.getString(column);
        } else if (type == Byte.class) {
            value = resultSet.getByte(column);
        } else if (type == Short.class) {
            value = resultSet.getShort(column);
        } else if (type == Integer.class) {
            value = resultSet.getInt(column);
        } else if (type == Long.class) {
            value = resultSet.getLong(column);
        } else if (type == Float.class) {
            value = resultSet.getFloat(column);
        } else if (type == Double.class) {
            value = resultSet.getDouble(column);
        } else if (type == BigDecimal.class) {
            value = resultSet.getBigDecimal(column);
        } else if (type == Boolean.class) {
            value = resultSet.getBoolean(column);
        } else if (type == Date.class) {
            value = resultSet.getDate(column);
        } else if (type == Timestamp.class) {
            value = resultSet.getTimestamp(column);
        } else {
            value = resultSet.getObject(column);
        }
        return resultSet.wasNull() ? null : value;
    }
}
