/*
 * Gives the MySQL JDBC driver class and a URL; host may carry a port, as in db:3306.
 */
package com.daltevex.data.db;

/**
 * MySQL and MariaDB.
 */
public class MySQLDatabaseDriver implements DatabaseDriver {

    public String getDriverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }

    public String getURL(String host, String database) {
        return "jdbc:mysql://" + host + "/" + database;
    }
}
