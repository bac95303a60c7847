/*
 * Writes a DataFrame to a file in one of several formats. The CSV, TSV, JSON and GeoJSON methods
 * open a UTF-8 writer on the file, wrap it in a format-specific DataFrameWriter and pass it to
 * export, which sends a header row and then every cell in row-major order before closing the
 * writer. The two spreadsheet methods run the same loop inline, but they send only column names
 * and pass no frame or keys with each cell. The shapefile method builds GeoTools features against
 * a schema from createFeatureType, and the SQL method writes CREATE TABLE and INSERT text itself,
 * taking column types from getColumnType.
 */
package com.daltevex.molap.exporter;

import com.daltevex.data.table.TableHelper;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.swing.DataFrameTableModel;
import com.daltevex.util.file.FileHelper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SwingDataFrameExporter extends DataFrameExporter {

    /**
     * Hands the frame to TableHelper.write by wrapping it in a DataFrameTableModel, so the output
     * format is whatever TableHelper.write produces for a table model.
     */
    public static void exportSerialize(DataFrame dataFrame, File file) throws IOException {
        TableHelper.write(new DataFrameTableModel<>(dataFrame), file);
    }


    /**
     * Write to CSV format. The first row will contain the header.
     *
     * @param dataFrame
     * @param file
     * @throws IOException
     */
    public static void exportCSV(DataFrame dataFrame, File file) throws IOException {
        exportDelimited(dataFrame, file, ",");
    }

    /**
     * Write to TSV format. The first row will contain the header.
     *
     * @param dataFrame
     * @param file
     * @throws IOException
     */
    public static void exportTSV(DataFrame dataFrame, File file) throws IOException {
        exportDelimited(dataFrame, file, "\t");
    }

    /**
     * Shared by the CSV and TSV exports, which differ only in the separator. Rows end with "\n" on
     * every platform and the file is UTF-8. The stream is not closed here; export ends by calling
     * close on the writer that wraps it.
     */
    protected static void exportDelimited(DataFrame dataFrame, File file, String separator) throws IOException {
        String lineSeparator = "\n";
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        DataFrameWriter dataFrameWriter = new DelimitedStreamDataFrameWriter(out, dataFrame.getColumnCount(), separator, lineSeparator);
        export(dataFrame, dataFrameWriter);
    }

    /**
     * Write to JSON format. The first row will contain the header.
     *
     * @param dataFrame
     * @param file
     * @throws IOException
     */
    public static void exportJSON(DataFrame dataFrame, File file) throws IOException {
        // Same setup as exportDelimited, with "\n" line endings and UTF-8, but the writer takes no
        // separator.
        String lineSeparator = "\n";
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        DataFrameWriter dataFrameWriter = new JSONDataFrameWriter(out, dataFrame.getColumnCount(), lineSeparator);
        export(dataFrame, dataFrameWriter);
    }


    /**
     * Write to GeoJSON format. The first row will contain the header.
     *
     * @param dataFrame
     * @param file
     * @throws java.io.IOException
     */
    public static void exportGeoJSON(DataFrame dataFrame, File file) throws IOException {
        // Identical to exportJSON except for the writer class. Geometries still reach this writer
        // as WKT strings, because export converts them before calling writeCell.
        String lineSeparator = "\n";
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        DataFrameWriter dataFrameWriter = new GeoJSONDataFrameWriter(out, dataFrame.getColumnCount(), lineSeparator);
        export(dataFrame, dataFrameWriter);
    }


    /**
     * Drives any DataFrameWriter in a fixed order: one header row of column types and names, then
     * one line per data row, then close. The boolean sent with each column is true for every column
     * but the last, so the writer knows when to put a separator. With three columns it is true,
     * true, false.
     */
    protected static void export(DataFrame dataFrame, DataFrameWriter dataFrameWriter) throws IOException {
        // Header pass: for each column the type is written before the name, and both calls get the
        // same not-last flag.
        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            dataFrameWriter.writeType(dataFrame.getColumnClass(dataFrame.getColumnKey(column)), column < dataFrame.getColumnCount() - 1);
            dataFrameWriter.writeColumnName(dataFrame.getColumnName(dataFrame.getColumnKey(column)), column < dataFrame.getColumnCount() - 1);
        }
        // Ends the header row before any data, so an empty frame still gets a header row and a
        // close.
        dataFrameWriter.nextRow();

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                // A failure in one cell is printed and skipped rather than aborting the whole
                // export.
                try {
                    Object rowKey = dataFrame.getRowKey(row);
                    Object columnKey = dataFrame.getColumnKey(column);
                    Object object = dataFrame.getValueAt(rowKey, columnKey);
                    // Geometry values reach the writer as WKT text from
                    // TableHelper.convertGeometryToWKT, so no writer is handed a Geometry object.
                    if (object instanceof Geometry) {
                        object = TableHelper.convertGeometryToWKT((Geometry) object);
                    }
                    // Unlike the spreadsheet exports, the frame and both keys are passed along
                    // with the value.
                    dataFrameWriter.writeCell(object, dataFrame, rowKey, columnKey);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so a cell that failed still advances the column and
                    // every row gets the same number of nextColumn calls.
                    dataFrameWriter.nextColumn(column < dataFrame.getColumnCount() - 1);
                }
            }
            dataFrameWriter.nextRow();
        }
        dataFrameWriter.close();
    }

    /**
     * Writes through ExcelDataFrameWriter with a header row of names only; no column types are
     * sent, and writeCell gets null for the frame and both keys. Otherwise the loop matches
     * export, including printing and skipping a failing cell.
     */
    public static void exportExcel(DataFrame dataFrame, File file) throws IOException {
        DataFrameWriter dataFrameWriter;
        FileOutputStream out = new FileOutputStream(file);
        dataFrameWriter = new ExcelDataFrameWriter(out);

        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            dataFrameWriter.writeColumnName(dataFrame.getColumnName(dataFrame.getColumnKey(column)), column < dataFrame.getColumnCount() - 1);
        }
        dataFrameWriter.nextRow();

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    Object object = dataFrame.getValueAt(dataFrame.getRowKey(row), dataFrame.getColumnKey(column));
                    if (object instanceof Geometry) {
                        object = TableHelper.convertGeometryToWKT((Geometry) object);
                    }
                    dataFrameWriter.writeCell(object, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dataFrameWriter.nextColumn(column < dataFrame.getColumnCount() - 1);
                }
            }
            dataFrameWriter.nextRow();
        }
        dataFrameWriter.close();
    }

    /**
     * Same as exportExcel; the two methods differ only in the writer they construct.
     */
    public static void exportExcelX(DataFrame dataFrame, File file) throws IOException {
        DataFrameWriter dataFrameWriter;
        FileOutputStream out = new FileOutputStream(file);
        dataFrameWriter = new ExcelXDataFrameWriter(out);

        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            dataFrameWriter.writeColumnName(dataFrame.getColumnName(dataFrame.getColumnKey(column)), column < dataFrame.getColumnCount() - 1);
        }
        dataFrameWriter.nextRow();

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    Object object = dataFrame.getValueAt(dataFrame.getRowKey(row), dataFrame.getColumnKey(column));
                    if (object instanceof Geometry) {
                        object = TableHelper.convertGeometryToWKT((Geometry) object);
                    }
                    dataFrameWriter.writeCell(object, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dataFrameWriter.nextColumn(column < dataFrame.getColumnCount() - 1);
                }
            }
            dataFrameWriter.nextRow();
        }
        dataFrameWriter.close();
    }

    /**
     * Collects every row as a feature first, then creates the shapefile and adds all features in
     * one transaction.
     */
    public static void exportShapefile(DataFrame dataFrame, File file) throws IOException {
        List<SimpleFeature> features = new ArrayList<>();
        final SimpleFeatureType TYPE = createFeatureType(dataFrame);
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);

        // Values are added in dataFrame.columns() order, the same order createFeatureType uses to
        // add attributes, so each value lines up with its attribute. Geometries go in as objects,
        // not as WKT.
        for (Object row : dataFrame.rows()) {
            for (Object column : dataFrame.columns()) {
                featureBuilder.add(dataFrame.getValueAt(row, column));
            }
            // With a null ID, SimpleFeatureBuilder generates one; building also resets the builder
            // for the next row.
            features.add(featureBuilder.buildFeature(null));
        }

        ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();

        Map<String, java.io.Serializable> params = new HashMap<String, java.io.Serializable>();
        // The store writes to this file's URL, and the "create spatial index" flag asks it to
        // build a spatial index as well.
        params.put("url", file.toURI().toURL());
        params.put("create spatial index", Boolean.TRUE);

        ShapefileDataStore newDataStore =
                (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
/*
        * TYPE is used as a template to describe the file contents
        */
        newDataStore.createSchema(TYPE);


        // All features are added under this one transaction, so they are committed together or
        // rolled back together.
        Transaction transaction = new DefaultTransaction("create");

        // A shapefile store holds a single feature type, so the first type name is the schema that
        // createSchema just made.
        String typeName = newDataStore.getTypeNames()[0];
        SimpleFeatureSource featureSource = newDataStore.getFeatureSource(typeName);
        SimpleFeatureType SHAPE_TYPE = featureSource.getSchema();

        System.out.println("SHAPE:" + SHAPE_TYPE);

        // Only a writable source can take features; otherwise the store is released and the export
        // fails with an IOException.
        if (featureSource instanceof SimpleFeatureStore) {
            SimpleFeatureStore featureStore = (SimpleFeatureStore) featureSource;
            // The collection is typed with TYPE, the schema the features were built with, not with
            // the SHAPE_TYPE read back from the store.
            ListFeatureCollection collection = new ListFeatureCollection(TYPE, features);
            featureStore.setTransaction(transaction);
            try {
                featureStore.addFeatures(collection);
                // On failure the transaction is rolled back and the caller gets the error.
                transaction.commit();
            } catch (Exception problem) {
                transaction.rollback();
                throw new IOException(problem);
            } finally {
                // Closing the transaction and disposing the store happen on both success and
                // failure.
                transaction.close();
                newDataStore.dispose();
            }
        } else {
            transaction.close();
            newDataStore.dispose();
            throw new IOException(typeName + " does not support read/write access");
        }
    }

    /**
     * Builds the schema with one attribute per column in frame order, under the name "Location"
     * and the WGS84 geographic CRS.
     */
    private static SimpleFeatureType createFeatureType(DataFrame dataFrame) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName("Location");
        builder.setCRS(DefaultGeographicCRS.WGS84); // <- Coordinate reference system

        // add attributes in order
        boolean geometryFound = false;
        for (Object columnKey : dataFrame.columns()) {
            Class columnClass = dataFrame.getColumnClass(columnKey);
            String columnName = dataFrame.getColumnName(columnKey);

            // A column declared as the general Geometry class gets a concrete class from its
            // values. All Points give Point, a mix of Point and LineString stays Geometry, and an
            // all-null column falls back to MultiPolygon.
            if (columnClass == Geometry.class) { // TODO If one value is null, and the value class is actually a polygon
                columnClass = findColumnValueClass(dataFrame, columnKey);
                if (columnClass == null) {
                    columnClass = MultiPolygon.class;
                }
            }

            // the first geometry column becomes the shapefile's geometry attribute
            if (!geometryFound && Geometry.class.isAssignableFrom(columnClass)) {
                // Any later geometry columns keep their own names and are added as ordinary
                // attributes.
                columnName = "the_geom";
                geometryFound = true;
            }

            builder.add(columnName, columnClass);
        }

        // build the type
        return builder.buildFeatureType();
    }

    /**
     * Returns the exact class shared by all non-null values in the column. Returns Geometry.class
     * as soon as two values differ, and null if every value is null or there are no rows. Classes
     * are compared exactly, so a Point and a MultiPoint count as different.
     */
    private static Class findColumnValueClass(DataFrame dataFrame, Object columnKey) {
        Class columnClass = null;
        for (Object rowKey : dataFrame.rows()) {
            Object object = dataFrame.getValueAt(rowKey, columnKey);
            if (object == null) {
                continue;
            }
            Class newClass = object.getClass();
            if (columnClass == null) {
                columnClass = newClass;
                continue;
            }
            // Stops at the first mismatch, because no later value can change the result.
            if (columnClass != newClass) {
                columnClass = Geometry.class;
                break;
            }
        }
        return columnClass;
    }

    /**
     * Writes one CREATE TABLE followed by one INSERT per row, in UTF-8 with "\n" line ends.
     * Identifiers are double-quoted with any inner double quotes doubled, and string values are
     * single-quoted with any inner single quotes doubled.
     */
    public static void exportSQL(DataFrame dataFrame, File file) throws IOException {
        String lineSeparator = "\n";
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        // The table takes its name from the file after FileHelper.removeSuffix, so a result of
        // my"data becomes "my""data".
        String table = "\"" + FileHelper.removeSuffix(file.getName()).replace("\"", "\"\"") + "\"";

        // Create table
        out.write("CREATE TABLE " + table + " (" + lineSeparator);
        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            Object columnKey = dataFrame.getColumnKey(column);
            Class columnClass = dataFrame.getColumnClass(columnKey);
            // Column names are quoted the same way as the table name.
            String columnName = "\"" + dataFrame.getColumnName(columnKey).replace("\"", "\"\"") + "\"";

            // 256 is above 255, so every String column becomes text; other classes ignore
            // maxLength.
            int maxLength = 256;
            // A class that getColumnType does not know throws UnsupportedOperationException here,
            // after part of the CREATE TABLE has already been written.
            String type = getColumnType(columnClass, maxLength);

            out.write("\t" + columnName + " " + type);
            // A comma follows every column definition except the last.
            if (column < dataFrame.getColumnCount() - 1) {
                out.write(",");
            }
            out.write(lineSeparator);
        }
        out.write(");" + lineSeparator);

        // Insert values
        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            // Each INSERT repeats the full quoted column list in frame order.
            out.write("INSERT INTO " + table + " (");
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                Object columnKey = dataFrame.getColumnKey(column);
                String columnName = "\"" + dataFrame.getColumnName(columnKey).replace("\"", "\"\"") + "\"";
                out.write(columnName);
                if (column < dataFrame.getColumnCount() - 1) {
                    out.write(", ");
                }
            }
            out.write(") VALUES (");
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    Object object = dataFrame.getValueAt(dataFrame.getRowKey(row), dataFrame.getColumnKey(column));
                    if (object instanceof Geometry) {
                        out.write("'" + TableHelper.convertGeometryToWKT((Geometry) object) + "'");
                    } else if (object instanceof byte[]) {
                        // Byte arrays become an escaped hex literal; bytes 0x0A and 0xFF give
                        // '\x0aff', because HexFormat.of() uses lowercase digits.
                        out.write("'\\x" + java.util.HexFormat.of().formatHex((byte[]) object) + "'");
                    } else if (object instanceof Number) {
                        // Numbers are written unquoted, in the form
                        // AbstractDataFrameWriter.numberToString gives.
                        out.write(AbstractDataFrameWriter.numberToString((Number) object));
                    } else if (object != null) {
                        // Any other value is written as its toString in single quotes with inner
                        // quotes doubled, so O'Brien becomes 'O''Brien'.
                        out.write("'" + object.toString().replace("'", "''") + "'");
                    } else {
                        out.write("NULL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so the separator still follows a cell whose value
                    // failed to write.
                    if (column < dataFrame.getColumnCount() - 1) {
                        out.write(", ");
                    }
                }
            }
            out.write(");");
            out.write(lineSeparator);
        }
        out.close();
    }

    /**
     * Maps a Java column class to an SQL type name. For strings, maxLength above 255 gives text, 1
     * to 255 gives varchar(n), and zero or less gives varchar. Only java.sql.Date maps to date.
     * byte[] maps to bytea (written as a hex literal) and geometries to text (written as WKT).
     * Any other class, such as Short or Timestamp, throws UnsupportedOperationException.
     */
    public static String getColumnType(Class columnClass, int maxLength) {
        if (columnClass == Boolean.class) {
            return "boolean";
        } else if (columnClass == Integer.class) {
            return "int";
        } else if (columnClass == Long.class) {
            return "bigint";
        } else if (columnClass == Float.class) {
            return "real";
        } else if (columnClass == Double.class) {
            return "double precision";
        } else if (columnClass == BigDecimal.class) {
            return "decimal";
        } else if (columnClass == String.class) {
            if (maxLength > 0) {
                if (maxLength > 255) {
                    return "text";
                } else {
                    return "varchar(" + maxLength + ")";
                }
            } else {
                return "varchar";
            }
        } else if (columnClass == Date.class) {
            return "date";
        } else if (columnClass == byte[].class) {
            return "bytea";
        } else if (Geometry.class.isAssignableFrom(columnClass)) {
            // Unlike the exact-class checks above, isAssignableFrom matches every Geometry
            // subclass, such as Point or MultiPolygon.
            return "text";
        }
        throw new UnsupportedOperationException("Unknown type " + columnClass);
    }
}
