// Stand-in, not part of the library: the shared part of the Oracle and SQL Server JDBC driver
// stand-ins (oracle.jdbc.OracleDriver, com.microsoft.sqlserver.jdbc.SQLServerDriver), which hand
// their connections on to an in-memory H2 database of the URL's database name, in that
// database's compatibility mode.
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class H2StandInDriver implements Driver {

    private final Pattern url;
    private final String mode;

    /**
     * @param url matches the URLs taken, its first group being the database name
     */
    protected H2StandInDriver(String url, String mode) {
        this.url = Pattern.compile(url);
        this.mode = mode;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        final Matcher matcher = this.url.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        return DriverManager.getConnection("jdbc:h2:mem:" + matcher.group(1) + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1", info);
    }

    public boolean acceptsURL(String url) {
        return this.url.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
