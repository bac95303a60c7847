// Stand-in, not part of the library: Oracle's JDBC driver, for the thin URLs that
// OracleDatabaseDriver builds, on H2 in Oracle compatibility mode (see standin.H2StandInDriver).
package oracle.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.H2StandInDriver;

public class OracleDriver extends H2StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
        super("jdbc:oracle:thin:@//[^/]+/(\\w+)", "Oracle");
    }
}
