/*
 * Writes one small frame through each SwingDataFrameExporter format and checks the result the way
 * a consumer would read it. Delimited text is compared exactly, JSON and GeoJSON are parsed with
 * org.json, and workbooks are opened with Apache POI. Shapefiles and SQL scripts go to the
 * external ogrinfo and psql programs through run. frame builds up to three rows of six columns,
 * with nulls spread over every column, and can move the geometry column to the front.
 */
package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.swing.CPDataFrameFactory;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The shapefile checks need gdal-bin's ogrinfo, the SQL check psql and PostgreSQL (.ci/db.sh).
 */
public class ExportersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    interface Export {
        void export(DataFrame dataFrame, File file) throws Exception;
    }

    private static Geometry wkt(String text) throws Exception {
        return new WKTReader().read(text);
    }

    /** The first n of three rows: nulls in every column somewhere, the second row's first one too. */
    private static DataFrame frame(int n, boolean geometryFirst, Class geometryClass, String g0, String g2) throws Exception {
        final Object[][] rows = {
                {1, "a, \"b\"", 1.5, Date.valueOf("2024-01-02"), true, wkt(g0)},
                {null, "x", null, null, false, null},
                {3, null, 2.25, null, null, wkt(g2)}};
        final String[] names = {"id", "name", "value", "day", "ok", "geom"};
        final Class[] classes = {Integer.class, String.class, Double.class, Date.class, Boolean.class, geometryClass};
        if (geometryFirst) {
            // Arrays.asList views each array without copying, so rotating by 1 moves geom from
            // last to first in place. This happens in the names, the classes and each row, before
            // the rows are cut to n.
            for (Object[] a : Arrays.asList(names, classes, rows[0], rows[1], rows[2])) {
                Collections.rotate(Arrays.asList(a), 1);
            }
        }
        // Arrays.copyOf keeps the first n rows, so n = 0 gives a frame with columns but no rows.
        return CPDataFrameFactory.fromRowMajorArray(names, classes, Arrays.copyOf(rows, n));
    }

    private static DataFrame frame(int n, boolean geometryFirst) throws Exception {
        return frame(n, geometryFirst, Point.class, "POINT (1 2)", "POINT (3 4)");
    }

    private String export(Export export, DataFrame dataFrame, String name) throws Exception {
        // Names are reused across loop passes, so each export overwrites the previous file before
        // it is read back.
        final File file = new File(tmp.getRoot(), name);
        export.export(dataFrame, file);
        return Files.readString(file.toPath());
    }

    private static String run(String... command) throws Exception {
        final ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PGPASSWORD", System.getProperty("molap.db.password", "molap"));
        final Process process = builder.start();
        // stdout is read to the end before waitFor, so a full pipe cannot stall the child. The
        // exit code must be 0, with the output used as the failure message.
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private static void same(String expected, JSONObject actual) {
        assertTrue(actual.toString(), new JSONObject(expected).similar(actual));
    }

    @Test
    public void delimitedFilesHaveHeaderAndOneQuotedLineARow() throws Exception {
        // Only two rows are written. The name cell, which holds a comma and quotes, is quoted with
        // its quotes doubled. Nulls become empty fields, the date prints as 2024-01-02 and the
        // point prints as WKT.
        assertEquals("id,name,value,day,ok,geom\n1,\"a, \"\"b\"\"\",1.5,2024-01-02,true,POINT (1 2)\n,x,,,false,\n",
                export(SwingDataFrameExporter::exportCSV, frame(2, false), "a.csv"));
        assertEquals("id\tname\tvalue\tday\tok\tgeom\n1\t\"a, \"\"b\"\"\"\t1.5\t2024-01-02\ttrue\tPOINT (1 2)\n\tx\t\t\tfalse\t\n",
                export(SwingDataFrameExporter::exportTSV, frame(2, false), "a.tsv"));
        // A String[] cell is joined with a dot into a,b.c" and then quoted like any text holding a
        // comma or quote.
        assertEquals("path\n\"a,b.c\"\"\"\n", export(SwingDataFrameExporter::exportCSV, CPDataFrameFactory.fromRowMajorArray(new String[] {"path"},
                new Class[] {String[].class}, new Object[][] {{new String[] {"a,b", "c\""}}}), "b.csv"));
    }

    @Test
    public void jsonIsValidForNoOneAndSeveralRowsWithNullsAnywhere() throws Exception {
        for (int n : new int[] {0, 1, 3}) {
            final JSONArray data = new JSONObject(export(SwingDataFrameExporter::exportJSON, frame(n, false), "a.json")).getJSONArray("data");
            assertEquals(n, data.length());
            if (n > 0) {
                same("{\"id\":1,\"name\":\"a, \\\"b\\\"\",\"value\":1.5,\"day\":\"2024-01-02\",\"ok\":\"true\",\"geom\":\"POINT (1 2)\"}", data.getJSONObject(0));
            }
            if (n > 1) {
                // Null cells are left out of the object rather than written as null. The boolean
                // is written as the string true or false, while numbers stay numbers.
                same("{\"name\":\"x\",\"ok\":\"false\"}", data.getJSONObject(1));
                same("{\"id\":3,\"value\":2.25,\"geom\":\"POINT (3 4)\"}", data.getJSONObject(2));
            }
        }
    }

    @Test
    public void geoJsonHasOneFeatureARowWhereverTheGeometryColumnStands() throws Exception {
        for (boolean geometryFirst : new boolean[] {false, true}) {
            for (int n : new int[] {0, 1, 3}) {
                // Both column orders are tried, so the geom column must be taken out as the
                // feature geometry whether it stands first or last.
                final JSONObject o = new JSONObject(export(SwingDataFrameExporter::exportGeoJSON, frame(n, geometryFirst), "a.geojson"));
                assertEquals("FeatureCollection", o.getString("type"));
                final JSONArray features = o.getJSONArray("features");
                assertEquals(n, features.length());
                for (int i = 0; i < n; i++) {
                    assertEquals("Feature", features.getJSONObject(i).getString("type"));
                }
                if (n > 0) {
                    same("{\"type\":\"Point\",\"coordinates\":[1,2]}", features.getJSONObject(0).getJSONObject("geometry"));
                    same("{\"id\":1,\"name\":\"a, \\\"b\\\"\",\"value\":1.5,\"day\":\"2024-01-02\",\"ok\":\"true\"}", features.getJSONObject(0).getJSONObject("properties"));
                }
                if (n > 1) {
                    // A null geometry is written as JSON null, and the feature is still kept.
                    assertTrue(features.getJSONObject(1).isNull("geometry"));
                    same("{\"name\":\"x\",\"ok\":\"false\"}", features.getJSONObject(1).getJSONObject("properties"));
                    same("{\"id\":3,\"value\":2.25}", features.getJSONObject(2).getJSONObject("properties"));
                }
            }
        }
    }

    @Test
    public void excelFilesKeepNumbersDatesAndBooleans() throws Exception {
        for (Export export : new Export[] {SwingDataFrameExporter::exportExcel, SwingDataFrameExporter::exportExcelX}) {
            final File file = tmp.newFile();
            export.export(frame(2, false), file);
            try (Workbook workbook = WorkbookFactory.create(file)) {
                final Row header = workbook.getSheetAt(0).getRow(0);
                final Row row = workbook.getSheetAt(0).getRow(1);
                assertEquals("geom", header.getCell(5).getStringCellValue());
                assertEquals(1.0, row.getCell(0).getNumericCellValue(), 0);
                assertEquals("a, \"b\"", row.getCell(1).getStringCellValue());
                // The date must be a numeric cell with a date format, not text.
                assertTrue(DateUtil.isCellDateFormatted(row.getCell(3)));
                assertEquals(Date.valueOf("2024-01-02"), row.getCell(3).getDateCellValue());
                assertTrue(row.getCell(4).getBooleanCellValue());
                assertEquals("POINT (1 2)", row.getCell(5).getStringCellValue());
                // Row 0 is the header, so the second data row sits at index 2. Its null id is a
                // blank cell, and it is the last row.
                assertEquals(CellType.BLANK, workbook.getSheetAt(0).getRow(2).getCell(0).getCellType());
                assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
            }
        }
    }

    @Test
    public void shapefilesAreReadByOgr() throws Exception {
        // This square with a hole serves two cases: once as is, and once as a MultiPolygon holding
        // it alone, made by adding one paren level on each side.
        final String polygon = "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))";
        // Each case holds the geometry class, the first and third geometries, and the first
        // geometry as ogrinfo prints it. The expected polygons list their rings in reverse vertex
        // order, since shapefiles store outer rings clockwise and holes counter-clockwise.
        final String[][] cases = {
                {"Point", "POINT (1 2)", "POINT (3 4)", "POINT (1 2)"},
                {"MultiPolygon", "MULTI" + polygon.replace("((", "(((").replace("))", ")))"), "MULTIPOLYGON (((5 5, 6 5, 5 6, 5 5)))",
                        "POLYGON ((0 0,0 10,10 10,10 0,0 0),(2 2,4 2,4 4,2 4,2 2))"},
                {"Geometry", polygon, "POLYGON ((5 5, 6 5, 5 6, 5 5))", "POLYGON ((0 0,0 10,10 10,10 0,0 0),(2 2,4 2,4 4,2 4,2 2))"}};
        for (String[] c : cases) {
            final File file = new File(tmp.newFolder(), "places.shp");
            // Only the Geometry case puts the geometry column first. Its class is loaded by simple
            // name from the JTS geometry package.
            SwingDataFrameExporter.exportShapefile(frame(3, c[0].equals("Geometry"),
                    Class.forName("com.vividsolutions.jts.geom." + c[0]), c[1], c[2]), file);
            for (String suffix : new String[] {".shx", ".dbf", ".prj"}) {
                // A shapefile needs its .shx index, .dbf attributes and .prj projection files
                // beside the .shp.
                assertTrue(suffix, new File(file.getParent(), "places" + suffix).isFile());
            }
            final String info = run("ogrinfo", "-ro", "-al", file.getPath());
            // The multipolygon layer is expected to report as Polygon. The .prj must name WGS 84,
            // the Boolean column becomes a String field holding T, and the date prints with
            // slashes.
            for (String expected : new String[] {"Geometry: " + (c[0].equals("Point") ? "Point" : "Polygon"), "Feature Count: 3",
                    "WGS 84", "id: Integer", "name: String", "value: Real", "day: Date", "ok: String",
                    "name (String) = a, \"b\"", "value (Real) = 2.25", "day (Date) = 2024/01/02", "ok (String) = T", c[3]}) {
                assertTrue(expected + " in " + info, info.contains(expected));
            }
            assertFalse(info.contains("geom:"));
        }
        try {
            // A Geometry column holding both a point and a polygon cannot go into one shapefile
            // layer, so the export must fail with an IOException.
            SwingDataFrameExporter.exportShapefile(frame(3, false, Geometry.class, "POINT (1 2)", "POLYGON ((5 5, 6 5, 5 6, 5 5))"),
                    new File(tmp.newFolder(), "mixed.shp"));
            fail("a point and a polygon went to one shapefile");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sqlScriptRunsInPostgreSQL() throws Exception {
        final File table = new File(tmp.getRoot(), "exported.sql");
        final File bytes = new File(tmp.getRoot(), "exported_bytes.sql");
        // Each script is expected to create a table named after its file, which the DROP and the
        // SELECTs below rely on.
        SwingDataFrameExporter.exportSQL(frame(3, false), table);
        // 0xAB needs the cast because byte is signed. The null row checks how a null byte array is
        // written.
        SwingDataFrameExporter.exportSQL(CPDataFrameFactory.fromRowMajorArray(new String[] {"b"}, new Class[] {byte[].class},
                new Object[][] {{new byte[] {1, (byte) 0xAB}}, {null}}), bytes);
        // ON_ERROR_STOP makes psql exit non-zero at the first failing statement, which run turns
        // into a failure, and -A with -t prints bare rows split by bars. The expected output is 3
        // rows, ids 1+3=4, the non-null names joined, values 1.5+2.25=3.75 and bool_or shown as t.
        // For the bytes table it is hex 01ab and one null.
        assertEquals("3|4|a, \"b\";x|3.75|2024-01-02|t|POINT (3 4)\n01ab|1\n", run("psql", "-X", "-q", "-A", "-t", "-v", "ON_ERROR_STOP=1",
                "-h", System.getProperty("molap.db.host", "127.0.0.1"), "-U", System.getProperty("molap.db.user", "molap"),
                "-d", System.getProperty("molap.db.database", "molap"), "-c", "DROP TABLE IF EXISTS exported, exported_bytes",
                "-f", table.getPath(), "-f", bytes.getPath(),
                "-c", "SELECT count(*), sum(id), string_agg(name, ';' ORDER BY name), sum(value), max(day), bool_or(ok), max(geom) FROM exported",
                "-c", "SELECT string_agg(encode(b, 'hex'), ','), count(*) - count(b) FROM exported_bytes"));
    }
}
