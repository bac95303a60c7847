/*
 * Integration tests that create tables through JDBC, load them into data frames through the Swing
 * factory, and check column classes and cell values. The helpers connect and create prepare each
 * database. check then loads with the factory method under test, compares the classes and the
 * first two rows, and expects a wrong password to fail with SQLException. Other tests read a
 * result set straight into a ResultSetDataFrame, covering JDBC type mapping, duplicate column
 * labels and automatic conversion of text columns. Connection settings come from system properties
 * with local defaults.
 */
package com.daltevex.data.db;

import com.daltevex.data.type.convert.ToDoubleFormatTypeConverter;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DataFrameEvent;
import com.daltevex.molap.dataframe.swing.SwingDataFrameFactory;
import com.daltevex.molap.importer.ResultSetDataFrame;
import com.daltevex.type.convert.AutoConverter;
import com.daltevex.type.convert.ToIntegerTypeConverter;
import com.vividsolutions.jts.geom.Geometry;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Needs MariaDB and PostgreSQL with PostGIS (.ci/db.sh); Oracle and SQL Server are the H2
 * stand-ins in stubs/.
 */
public class DatabaseLoadTest {

    /**
     * Each setting can be overridden with a system property of this name; otherwise the default is
     * used.
     */
    private static final String HOST = System.getProperty("molap.db.host", "127.0.0.1");
    private static final String DB = System.getProperty("molap.db.database", "molap");
    private static final String USER = System.getProperty("molap.db.user", "molap");
    private static final String PASSWORD = System.getProperty("molap.db.password", "molap");

    /**
     * The first row as the frame prints it: the decimal keeps the column's scale of two, and the
     * timestamp prints through Timestamp.toString with its fraction.
     */
    private static final String ROW = "[1, 2.50, x, true, 2024-01-02, 2024-01-02 03:04:05.0]";
    /**
     * One null per column, for the row inserted with NULL everywhere.
     */
    private static final String NULLS = "[null, null, null, null, null, null]";

    /**
     * Matches the factory methods' signature, so each one can be passed to check as a method
     * reference.
     */
    interface Loader {
        DataFrame<Integer, String, Object> load(String host, String database, String user, String password) throws Exception;
    }

    @Test
    public void loadsFirstTableOfEachDatabase() throws Exception {
        // Expected classes in the column order of the table that check creates: INTEGER, DECIMAL,
        // VARCHAR, BOOLEAN, DATE, TIMESTAMP.
        final List<Class> classes = Arrays.asList(Integer.class, BigDecimal.class, String.class, Boolean.class, Date.class, Timestamp.class);
        check(new MySQLDatabaseDriver(), SwingDataFrameFactory::fromMySQL, classes, ROW);
        check(new PostgreSQLDatabaseDriver(), SwingDataFrameFactory::fromPostgreSQL, classes, ROW);
        check(new SQLServerDatabaseDriver(), SwingDataFrameFactory::fromSQLServer, classes, ROW);
        // Oracle's DATE holds a time of day too: H2 takes it as TIMESTAMP(0) in Oracle mode.
        final List<Class> oracle = new ArrayList<Class>(classes);
        // Index 4 is the DATE column, born.
        oracle.set(4, Timestamp.class);
        // The replaced fragment occurs once in ROW, at the end of the DATE value; the timestamp's
        // day is followed by its time, not by a comma, so it is left alone.
        check(new OracleDatabaseDriver(), SwingDataFrameFactory::fromOracle, oracle, ROW.replace("02, ", "02 00:00:00.0, "));
    }

    @Test
    public void loadsPostGISGeometries() throws Exception {
        // The table is set up through a plain connection first; fromPostGIS then opens its own.
        try (Connection c = connect(new PostGISDatabaseDriver())) {
            // Three rows: a point given an SRID, a polygon without one, and a null geometry.
            create(c, "t_places (id INTEGER, geom geometry)",
                    "(1, ST_GeomFromText('POINT(1 2)', 4326)), (2, ST_GeomFromText('POLYGON((0 0, 1 0, 1 1, 0 0))')), (3, NULL)");
        }
        final DataFrame<Integer, String, Object> frame = SwingDataFrameFactory.fromPostGIS(HOST, DB, USER, PASSWORD);
        // The geometry column is reported under the Geometry class.
        assertEquals(Arrays.asList(Integer.class, Geometry.class), classes(frame));
        // Geometries print as WKT, with a space after the type name.
        assertEquals("[2, POLYGON ((0 0, 1 0, 1 1, 0 0))]", row(frame, 1).toString());
        assertEquals("[3, null]", row(frame, 2).toString());
        final Geometry point = (Geometry) frame.getValueAt(0, "geom");
        // The SRID written with the point must be read back onto the Geometry.
        assertEquals("POINT (1 2) 4326", point + " " + point.getSRID());
    }

    @Test
    public void readsClassesFromJDBCTypes() throws Exception {
        // An in-memory H2 database, so this part needs no server; the VALUES query gives one row
        // with one value of each type and one row of nulls.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:types");
             ResultSet rs = c.createStatement().executeQuery("SELECT * FROM (VALUES (CAST(1 AS TINYINT), CAST(2 AS SMALLINT), 3,"
                     + " CAST(4 AS BIGINT), CAST(1.5 AS REAL), CAST(2.5 AS DOUBLE PRECISION), CAST(1.25 AS NUMERIC(5, 2)), 'x', TRUE,"
                     + " DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05', TIME '03:04:05'), (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL))")) {
            final ResultSetDataFrame frame = new ResultSetDataFrame(rs);
            // Twelve classes in column order; the TIME column is expected as Object, yet its value
            // still prints as the time of day.
            assertEquals(Arrays.asList(Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigDecimal.class,
                    String.class, Boolean.class, Date.class, Timestamp.class, Object.class), classes(frame));
            assertEquals("[1, 2, 3, 4, 1.5, 2.5, 1.25, x, true, 2024-01-02, 2024-01-02 03:04:05.0, 03:04:05]", row(frame, 0).toString());
            // new Object[12] is twelve nulls, so the second row must be all null.
            assertEquals(Arrays.asList(new Object[12]), row(frame, 1));
        }
        try (Connection c = connect(new MySQLDatabaseDriver())) {
            create(c, "t_names (name VARCHAR(9))", "('x')");
            // The self-join yields two columns from the same table column; the alias must name the
            // first and the plain name must stay on the second.
            try (ResultSet rs = c.createStatement().executeQuery("SELECT a.name AS label, b.name FROM t_names a, t_names b")) {
                assertEquals("label,name", String.join(",", new ResultSetDataFrame(rs).columns()));
            }
        }
    }

    @Test
    public void convertsTextColumnsWithOneEvent() throws Exception {
        final List<DataFrameEvent> events = new ArrayList<DataFrameEvent>();
        // Order matters: AutoConverter uses the first converter whose isConvertable accepts the
        // column, so the integer converter is tried before the decimal format.
        final AutoConverter converter = new AutoConverter(new ToIntegerTypeConverter(), new ToDoubleFormatTypeConverter());
        // The union gives each column a null, and t a text that is not a number.
        try (Connection c = connect(new PostgreSQLDatabaseDriver());
             ResultSet rs = c.createStatement().executeQuery("SELECT '1.5' AS d, '2' AS i, 'x' AS t UNION ALL SELECT '2', '3', NULL"
                     + " UNION ALL SELECT NULL, NULL, 'y'")) {
            // The conversion runs in the constructor, before any listener could be added: a
            // subclass hears the frame's notification.
            final ResultSetDataFrame frame = new ResultSetDataFrame(new PostgreSQLDatabaseDriver(), rs, converter) {
                @Override
                protected void notifyDataFrameChanged(DataFrameEvent event) {
                    events.add(event);
                }
            };
            // d fails the integer converter on 1.5, i passes it, and t is taken by neither, so it
            // stays String.
            assertEquals(Arrays.asList(Double.class, Integer.class, String.class), classes(frame));
            // The 2 in d prints as 2.0 once the column is Double; nulls stay null.
            assertEquals("[[1.5, 2, x], [2.0, 3, null], [null, null, y]]",
                    Arrays.asList(row(frame, 0), row(frame, 1), row(frame, 2)).toString());
            // Converting two columns must fire a single structure change, not one per column.
            assertEquals(1, events.size());
            assertEquals(true, events.get(0).isStructureChanged());
        }
    }

    /**
     * Fills a table through the driver's URL beside a later one, loads the first with the
     * factory, then tries a wrong password.
     */
    private static void check(DatabaseDriver driver, Loader loader, List<Class> classes, String row) throws Exception {
        try (Connection c = connect(driver)) {
            create(c, "t_items (id INTEGER, price DECIMAL(10, 2), name VARCHAR(20), ok BOOLEAN, born DATE, stamp TIMESTAMP)",
                    "(1, 2.50, 'x', TRUE, DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05'), (NULL, NULL, NULL, NULL, NULL, NULL)");
            // u_later sorts after t_items, so t_items stays the first table by name.
            c.createStatement().execute("CREATE TABLE u_later (id INTEGER)");
        }
        final DataFrame<Integer, String, Object> frame = loader.load(HOST, DB, USER, PASSWORD);
        // The driver's toString names which database failed.
        assertEquals(driver.toString(), classes, classes(frame));
        assertEquals(row, row(frame, 0).toString());
        assertEquals(NULLS, row(frame, 1).toString());
        try {
            // The changed password must be refused and surface as SQLException; a successful load
            // reaches fail.
            loader.load(HOST, DB, USER, PASSWORD + "x");
            fail(driver + " took a wrong password");
        } catch (SQLException expected) {
        }
    }

    private static Connection connect(DatabaseDriver driver) throws Exception {
        // Loads the driver class so that DriverManager can find a driver for the URL.
        Class.forName(driver.getDriverClassName());
        return DriverManager.getConnection(driver.getURL(HOST, DB), USER, PASSWORD);
    }

    /**
     * Drops every user table, so that the new table is the first by name.
     */
    private static void create(Connection c, String table, String values) throws SQLException {
        final List<String> tables = new ArrayList<String>();
        // Lists only objects of type TABLE in the connection's catalog and schema, so views and
        // system tables are left out.
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        // The PostGIS reference table is kept; it belongs to the extension, not to a test.
        tables.remove("spatial_ref_sys");
        try (Statement s = c.createStatement()) {
            for (String name : tables) {
                s.execute("DROP TABLE " + name);
            }
            s.execute("CREATE TABLE " + table);
            // The table name is the text before the first space of the definition, for example
            // t_items.
            s.execute("INSERT INTO " + table.substring(0, table.indexOf(' ')) + " VALUES " + values);
        }
    }

    /**
     * Column classes in the frame's column order.
     */
    private static List<Class> classes(DataFrame<Integer, String, Object> frame) {
        final List<Class> classes = new ArrayList<Class>();
        for (String column : frame.columns()) {
            classes.add(frame.getColumnClass(column));
        }
        return classes;
    }

    /**
     * Cell values of one row in column order, so that a row compares and prints like a list.
     */
    private static List<Object> row(DataFrame<Integer, String, Object> frame, int row) {
        final List<Object> values = new ArrayList<Object>();
        for (String column : frame.columns()) {
            values.add(frame.getValueAt(row, column));
        }
        return values;
    }
}
