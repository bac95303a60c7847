package com.daltevex.data.db;

public class OracleDatabaseDriver implements DatabaseDriver {

    public String getDriverClassName() {
        return "oracle.jdbc.OracleDriver";
    }

    /**
     * The database is the service name of the listener on the default port.
     */
    public String getURL(String host, String database) {
        return "jdbc:oracle:thin:@//" + host + ":1521/" + database;
    }
}
