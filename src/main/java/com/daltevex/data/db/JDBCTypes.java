/*
 * Maps a java.sql.Types code to the boxed class that DatabaseDriver.getColumnValue branches on
 * when it picks a typed ResultSet getter.
 */
package com.daltevex.data.db;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * The Java class of the values of a JDBC type.
 */
public class JDBCTypes {

    public static Class getType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                return String.class;
            case Types.TINYINT:
                return Byte.class;
            case Types.SMALLINT:
                return Short.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.REAL:
                return Float.class;
            // FLOAT shares Double with DOUBLE, so only REAL maps to Float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.class;
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.DATE:
                // DATE maps to java.util.Date, and getDate returns a java.sql.Date, which is a
                // subclass of it.
                return Date.class;
            case Types.TIMESTAMP:
                return Timestamp.class;
            // Codes not listed, such as TIME, BINARY or ARRAY, fall back to Object, so their
            // values are read with getObject.
            default:
                return Object.class;
        }
    }
}
