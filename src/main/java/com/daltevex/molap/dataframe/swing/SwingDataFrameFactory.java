/*
 * Extends the array and JSON factory with static loaders for data frames from a Swing table model,
 * serialized tables, comma and tab delimited text, Excel sheets, several JDBC databases and
 * gzip-compressed serialized data frames. Most loaders read a TableModel through a data source and
 * wrap it in DefaultDataFrame. The file loaders rethrow SQLException as IOException, while the
 * database loaders declare SQLException directly. The binary loaders decompress, deserialize
 * through an object filter, map a legacy class name onto DefaultDataFrame, and close the given
 * stream whether or not reading succeeds.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.data.db.MySQLDatabaseDriver;
import com.daltevex.data.db.OracleDatabaseDriver;
import com.daltevex.data.db.PostGISDatabaseDriver;
import com.daltevex.data.db.PostgreSQLDatabaseDriver;
import com.daltevex.data.db.SQLServerDatabaseDriver;
import com.daltevex.data.source.CommaDelimitedDataSource;
import com.daltevex.data.source.ExcelDataSource;
import com.daltevex.data.source.JDBCDataSource;
import com.daltevex.data.source.TabDelimitedDataSource;
import com.daltevex.data.table.TableHelper;
import com.daltevex.data.typemap.TypemapModel;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DefaultDataFrame;
import com.daltevex.molap.dataframe.MutableDataFrame;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.table.TableModel;

public class SwingDataFrameFactory extends CPDataFrameFactory {

    /**
     * A separate singleton from the parent's, so the getInstance declared here returns this
     * subclass.
     */
    private static final SwingDataFrameFactory instance = new SwingDataFrameFactory();

    public static SwingDataFrameFactory getInstance() {
        return instance;
    }

    public static <V> MutableDataFrame<Integer, String, V> fromTableModel(TableModel model) {
        return new DefaultDataFrame<V>(model);
    }

    /**
     * Reads a table through TableHelper, then prints its size, its load time in milliseconds, and
     * each column's name and class to standard output before wrapping it.
     */
    public static MutableDataFrame<Integer, String, Object> fromSerialize(URL url) throws IOException {
        final long time = System.currentTimeMillis();
        final TableModel tableModel = TableHelper.read(url, null);
        System.out.println("Loaded " + tableModel.getRowCount() + "x" + tableModel.getColumnCount() + " dataFrame in " + (System.currentTimeMillis() - time) + " ms");
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            System.out.println(tableModel.getColumnName(i) + ": " + tableModel.getColumnClass(i));
        }

        return new DefaultDataFrame<Object>(tableModel);
    }

    public static MutableDataFrame<Integer, String, Object> fromCSV(URL url) throws IOException {
        // Defaults to UTF-8 decoding.
        return fromCSV(url, "UTF-8");
    }

    public static MutableDataFrame<Integer, String, Object> fromCSV(URL url, String charset) throws IOException {
        try {
            // The loaded table model is wrapped with the extra true flag, as in the TSV loader and
            // unlike the Excel and JSON loaders.
            TableModel tableModel = new CommaDelimitedDataSource(url, charset).load(null, false, false);
            return new DefaultDataFrame<Object>(tableModel, true);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Always decodes as UTF-8; the builders are passed on unchanged to the data source's load
     * call.
     */
    public static MutableDataFrame<Integer, String, Object> fromTSV(URL url, TypemapModel.Builder... configurations) throws IOException {
        try {
            final TableModel tableModel = new TabDelimitedDataSource(url, "UTF-8").load(null, false, configurations);

            return new DefaultDataFrame<Object>(tableModel, true);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * No sheet name is given here, so the data source chooses the sheet itself.
     */
    public static MutableDataFrame<Integer, String, Object> fromExcel(URL url) throws IOException {
        try {
            return new DefaultDataFrame<Object>(new ExcelDataSource(url).load(null));

        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public static MutableDataFrame<Integer, String, Object> fromExcel(URL url, String sheetName) throws IOException {
        try {
            return new DefaultDataFrame<Object>(new ExcelDataSource(url, sheetName).load(null));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * The database loaders differ only in the driver object. Host, database, user and password go
     * straight to the JDBC data source, and the raw DefaultDataFrame construction leaves the
     * generic types unchecked.
     */
    public static DataFrame<Integer, String, Object> fromMySQL(String host, String database, String user, String password) throws IOException, SQLException {
        return new DefaultDataFrame(new JDBCDataSource(new MySQLDatabaseDriver(), host, database, user, password).load(null));
    }

    public static DataFrame<Integer, String, Object> fromPostgreSQL(String host, String database, String user, String password) throws IOException, SQLException {
        return new DefaultDataFrame(new JDBCDataSource(new PostgreSQLDatabaseDriver(), host, database, user, password).load(null));
    }

    public static DataFrame<Integer, String, Object> fromPostGIS(String host, String database, String user, String password) throws IOException, SQLException {
        return new DefaultDataFrame(new JDBCDataSource(new PostGISDatabaseDriver(), host, database, user, password).load(null));
    }

    public static DataFrame<Integer, String, Object> fromOracle(String host, String database, String user, String password) throws IOException, SQLException {
        return new DefaultDataFrame(new JDBCDataSource(new OracleDatabaseDriver(), host, database, user, password).load(null));
    }

    public static DataFrame<Integer, String, Object> fromSQLServer(String host, String database, String user, String password) throws IOException, SQLException {
        return new DefaultDataFrame(new JDBCDataSource(new SQLServerDatabaseDriver(), host, database, user, password).load(null));
    }

    /**
     * Wraps the file in a progress monitor stream so that a dialog tied to parentComponent can
     * appear. With both delays at 500 ms, the monitor decides after half a second and shows the
     * dialog only if reading is predicted to take longer than that.
     */
    public static DefaultDataFrame<Object> fromBinary(File file, Component parentComponent) throws IOException {
        final FileInputStream fileIn = new FileInputStream(file);

        // A 64 KiB buffer sits beneath the monitor stream.
        ProgressMonitorInputStream in = new ProgressMonitorInputStream(parentComponent,
                "Reading " + file.getName(),
                new BufferedInputStream(fileIn, 65536));

        ProgressMonitor progressMonitor = in.getProgressMonitor();
        progressMonitor.setMillisToDecideToPopup(500);
        progressMonitor.setMillisToPopup(500);

        // fromBinary(InputStream) closes the monitor stream, which also closes the file stream
        // beneath it.
        return fromBinary(in);
    }

    public static DefaultDataFrame<Object> fromBinary(File file) throws IOException {
        final FileInputStream fileIn = new FileInputStream(file);

        // The file stream is closed by fromBinary(InputStream).
        return fromBinary(fileIn);
    }

    public static DefaultDataFrame<Object> fromBinary(InputStream inputStream) throws IOException {
        try {
            // The input must be gzip-compressed. GZIPInputStream reads the header in its
            // constructor, so a non-gzip file fails here with an IOException before any object is
            // read.
            final BufferedInputStream buf = new BufferedInputStream(new GZIPInputStream(inputStream, 65536), 65536);
            // Older files store the legacy table model class; read it as a DefaultDataFrame
            final ObjectInputStream in = new ObjectInputStream(buf) {
                @Override
                protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                    final ObjectStreamClass objectStreamClass = super.readClassDescriptor();
                    if ("com.daltevex.data.table.SimpleTableModel".equals(objectStreamClass.getName())) {
                        return ObjectStreamClass.lookup(DefaultDataFrame.class);
                    }
                    return objectStreamClass;
                }
            };
            // The filter from TableHelper is consulted for each class and object read during
            // deserialization.
            in.setObjectInputFilter(TableHelper.FILTER);

            // The top-level object must be a DefaultDataFrame or the remapped legacy class;
            // anything else raises ClassCastException rather than IOException.
            return (DefaultDataFrame) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            // Closing the caller's stream in finally means it is closed on success and on failure
            // alike; the wrapping streams are not closed separately.
            inputStream.close();
        }
    }

    public static DefaultDataFrame<Object> fromBinary(URL url) throws IOException {
        // The opened stream is closed by fromBinary(InputStream).
        final InputStream inputStream = url.openStream();
        return fromBinary(inputStream);
    }


}
