package com.daltevex.data.db;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * PostgreSQL whose geometry columns are read as JTS geometries.
 */
public class PostGISDatabaseDriver extends PostgreSQLDatabaseDriver {

    @Override
    public Class getColumnType(ResultSetMetaData metaData, int column) throws SQLException {
        if (metaData.getColumnTypeName(column).equals("geometry")) {
            return Geometry.class;
        }
        return super.getColumnType(metaData, column);
    }

    /**
     * A geometry comes as the hex text of its EWKB, which the WKBReader reads with its SRID.
     */
    @Override
    public Object getColumnValue(ResultSet resultSet, Class type, int column) throws SQLException {
        if (type != Geometry.class) {
            return super.getColumnValue(resultSet, type, column);
        }
        final String hex = resultSet.getString(column);
        try {
            return hex == null ? null : new WKBReader().read(WKBReader.hexToBytes(hex));
        } catch (ParseException e) {
            throw new SQLException(e);
        }
    }
}
