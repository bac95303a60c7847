/*
 * Gives the PostgreSQL JDBC driver class and a URL; host may carry a port, as in db:5432.
 */
package com.daltevex.data.db;

public class PostgreSQLDatabaseDriver implements DatabaseDriver {

    public String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    public String getURL(String host, String database) {
        return "jdbc:postgresql://" + host + "/" + database;
    }
}
