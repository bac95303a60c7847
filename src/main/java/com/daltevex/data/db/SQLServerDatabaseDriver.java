/*
 * Names the SQL Server JDBC driver class and builds connection URLs for a host and database.
 */
package com.daltevex.data.db;

public class SQLServerDatabaseDriver implements DatabaseDriver {

    public String getDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    public String getURL(String host, String database) {
        // The port is always 1433, and the database goes in as the databaseName property.
        return "jdbc:sqlserver://" + host + ":1433;databaseName=" + database;
    }
}
