// Stand-in, not part of the library: Microsoft's SQL Server JDBC driver, for the URLs that
// SQLServerDatabaseDriver builds, on H2 in MSSQLServer compatibility mode (see
// standin.H2StandInDriver).
package com.microsoft.sqlserver.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.H2StandInDriver;

public class SQLServerDriver extends H2StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SQLServerDriver() {
        super("jdbc:sqlserver://[^;]+;databaseName=(\\w+)", "MSSQLServer");
    }
}
