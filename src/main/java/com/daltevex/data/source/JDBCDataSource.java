/*
 * Loads the driver class that the DatabaseDriver names, connects with the URL it builds, and takes
 * the first table of the connection's current catalog and schema that is not spatial_ref_sys.
 * Every row of that table is then selected. The ResultSetDataFrame is built while the statement
 * and the connection are still open, and both close as soon as its constructor returns.
 */
package com.daltevex.data.source;

import com.daltevex.data.db.DatabaseDriver;
import com.daltevex.molap.importer.ResultSetDataFrame;

import java.awt.Component;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the first table by name in the user's own schema of a database.
 */
public class JDBCDataSource {

    private final DatabaseDriver driver;
    private final String host;
    private final String database;
    private final String user;
    private final String password;

    public JDBCDataSource(DatabaseDriver driver, String host, String database, String user, String password) {
        this.driver = driver;
        this.host = host;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public ResultSetDataFrame load(Component parent) throws IOException, SQLException {
        try {
            // Loading the class lets older JDBC drivers register with DriverManager; a missing
            // class becomes an SQLException that names it.
            Class.forName(driver.getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException("No JDBC driver " + driver.getDriverClassName(), e);
        }
        try (Connection connection = DriverManager.getConnection(driver.getURL(host, database), user, password)) {
            final DatabaseMetaData metaData = connection.getMetaData();
            String table;
            // getTables orders by name; PostGIS keeps its spatial_ref_sys in the user's schema.
            try (ResultSet tables = metaData.getTables(connection.getCatalog(), connection.getSchema(), "%", new String[]{"TABLE"})) {
                // The loop skips spatial_ref_sys and stops at the first other name; running out of
                // rows first means the schema holds no other table.
                do {
                    if (!tables.next()) {
                        throw new SQLException("No table in " + database);
                    }
                    table = tables.getString("TABLE_NAME");
                } while (table.equals("spatial_ref_sys"));
            }
            // The name is wrapped in the identifier quote with inner quotes doubled, so with a
            // double quote a table my"t is selected as "my""t".
            final String quote = metaData.getIdentifierQuoteString();
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT * FROM " + quote + table.replace(quote, quote + quote) + quote)) {
                return new ResultSetDataFrame(driver, resultSet, null);
            }
        }
    }
}
