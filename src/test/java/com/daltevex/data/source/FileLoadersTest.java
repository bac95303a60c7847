/*
 * Tests that each file format the factories read, namely CSV, TSV, Excel sheets and JSON, gives
 * the expected column classes and cell values, and that exported frames read back the same. Files
 * are written to a temporary folder, either by write or through POI, then loaded with
 * SwingDataFrameFactory, CPDataFrameFactory or a CommaDelimitedDataSource. They are checked column
 * by column with assertColumn. One test runs every exporter and then the matching loader over one
 * source frame; another expects IOException from every loader for a missing file.
 */
package com.daltevex.data.source;

import static org.junit.Assert.*;

import com.daltevex.data.typemap.DefaultTypemapModel;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.swing.CPDataFrameFactory;
import com.daltevex.molap.dataframe.swing.SwingDataFrameFactory;
import com.daltevex.molap.exporter.SwingDataFrameExporter;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoadersTest {
    /**
     * GregorianCalendar counts months from zero, so 0 is the first month and 2 the third; both
     * values are in the default time zone.
     */
    private static final Date DAY = new GregorianCalendar(2020, 0, 2).getTime();
    private static final Date TIME = new GregorianCalendar(2021, 2, 15, 10, 20, 30).getTime();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URL write(String name, String text, String charset) throws IOException {
        // newFile fails when the name already exists in the folder, so each file in a test gets a
        // distinct name.
        final File file = tmp.newFile(name);
        // The text is encoded in the given charset, so a loader's charset argument can be tested.
        Files.write(file.toPath(), text.getBytes(charset));
        return file.toURI().toURL();
    }

    /**
     * The column name in the messages, with the row index appended, points a failure at its cell.
     */
    private static void assertColumn(DataFrame f, String name, Class type, Object... values) {
        assertEquals(name, type, f.getColumnClass(name));
        for (int i = 0; i < values.length; i++) {
            assertEquals(name + i, values[i], f.getValueAt(i, name));
        }
    }

    @Test
    public void fromCSVReadsQuotedFieldsAndConverts() throws Exception {
        // The header and rows cover quoted commas, doubled quotes, a CRLF line end, a newline
        // inside quotes and empty fields.
        final DataFrame f = SwingDataFrameFactory.fromCSV(write("a.csv", "i,d,day,b,g,\"t,x\"\n"
                + "1,1.5,2020-01-02,true,POINT (1 2),\"a,b\"\n"
                + ",2.5,15.03.2021 10:20:30,false,,\"say \"\"hi\"\"\"\r\n"
                + "3,,,true,POINT (3 4),\"two\nlines\"\n", "UTF-8"));
        assertEquals(3, f.getRowCount());
        // An empty field is a missing value: it gives null and does not turn the column into text.
        assertColumn(f, "i", Integer.class, 1, null, 3);
        assertColumn(f, "d", Double.class, 1.5, 2.5, null);
        // Two date layouts in one column both convert to Date; the empty third field is null.
        assertColumn(f, "day", Date.class, DAY, TIME, null);
        assertColumn(f, "b", Boolean.class, true, false, true);
        assertColumn(f, "t,x", String.class, "a,b", "say \"hi\"", "two\nlines");
        // Only assignability is checked, so any Geometry subclass passes.
        assertTrue(Geometry.class.isAssignableFrom(f.getColumnClass("g")));
        assertEquals("POINT (3 4)", f.getValueAt(2, "g").toString());
        assertNull(f.getValueAt(1, "g"));

        // The file is encoded in ISO-8859-1 and read with the same charset; the accented header
        // and value must come through intact.
        final DataFrame latin = SwingDataFrameFactory.fromCSV(write("l.csv", "café\nnaïve\n", "ISO-8859-1"), "ISO-8859-1");
        assertColumn(latin, "café", String.class, "naïve");
    }

    @Test
    public void delimitedTrimAndBlankLines() throws Exception {
        final URL url = write("b.csv", "\n a , b\n\n x ,\n", "UTF-8");
        // With both flags set, the leading blank line is skipped, so the trimmed a , b line is the
        // header and the x line is the single row.
        final TableModel skipped = new CommaDelimitedDataSource(url, "UTF-8").load(null, true, true);
        assertEquals("a", skipped.getColumnName(0));
        assertEquals(1, skipped.getRowCount());
        assertEquals("x", skipped.getValueAt(0, 0));
        // The empty field after the comma reads as null.
        assertNull(skipped.getValueAt(0, 1));
        // Kept blank lines: the first is the header, the next a row of nulls
        final TableModel kept = new CommaDelimitedDataSource(url, "UTF-8").load(null, false, false);
        // The blank first line, used as the header, gives no column name.
        assertEquals(null, kept.getColumnName(0));
        // The rows are the a , b line, the blank line and the x line.
        assertEquals(3, kept.getRowCount());
        // Without trimming, the spaces around a are kept.
        assertEquals(" a ", kept.getValueAt(0, 0));
        assertNull(kept.getValueAt(1, 0));
    }

    @Test
    public void fromTSVWithAndWithoutColumnTypes() throws Exception {
        // In the second row n is empty and t is quoted around a tab, which must not split the
        // field.
        final URL url = write("a.tsv", "n\tx\tt\n1\t2\ta\n\t3\t\"c\td\"\n", "UTF-8");
        final DataFrame plain = SwingDataFrameFactory.fromTSV(url);
        assertColumn(plain, "n", Integer.class, 1, null);
        assertColumn(plain, "x", Integer.class, 2, 3);
        assertColumn(plain, "t", String.class, "a", "c\td");
        final DefaultTypemapModel types = DefaultTypemapModel.getInstance();
        // Builders are given per column in order: x is forced to Double although its values are
        // whole numbers, n stays Integer, and t, given null, still reads as String.
        final DataFrame typed = SwingDataFrameFactory.fromTSV(url, types.getBuilder("integer"), types.getBuilder("double"), null);
        assertColumn(typed, "n", Integer.class, 1, null);
        assertColumn(typed, "x", Double.class, 2.0, 3.0);
        assertColumn(typed, "t", String.class, "a", "c\td");
    }

    @Test
    public void fromExcelBySheetNameWithCommonClasses() throws Exception {
        // Two sheets, so that loading by name can be shown to skip the first and loading without a
        // name to take it.
        final File file = tmp.newFile("s.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("First").createRow(0).createCell(0).setCellValue("other");
            final Sheet sheet = workbook.createSheet("Second");
            // Row 0 is the header; a null entry leaves its cell absent.
            final Object[][] cells = {{"num", "mixed", "empty", "flag"}, {1.5, 2.0, null, true}, {null, "x", null, false}};
            for (int i = 0; i < cells.length; i++) {
                final Row row = sheet.createRow(i);
                for (int j = 0; j < 4; j++) {
                    final Object v = cells[i][j];
                    if (v instanceof String) {
                        row.createCell(j).setCellValue((String) v);
                    } else if (v instanceof Double) {
                        row.createCell(j).setCellValue((Double) v);
                    } else if (v != null) {
                        row.createCell(j).setCellValue((Boolean) v);
                    }
                }
            }
            workbook.write(out);
        }
        final DataFrame f = SwingDataFrameFactory.fromExcel(file.toURI().toURL(), "Second");
        // A blank cell is null; num holds only numbers, so its class is Double.
        assertColumn(f, "num", Double.class, 1.5, null);
        // mixed holds a number and a text, so its common class is Object; the 2.0 stays a Double.
        assertColumn(f, "mixed", Object.class, 2.0, "x");
        // A column with no values at all is typed String.
        assertColumn(f, "empty", String.class, null, null);
        assertColumn(f, "flag", Boolean.class, true, false);
        // Without a sheet name the first sheet is read, and its single cell becomes the column
        // key.
        assertEquals("other", SwingDataFrameFactory.fromExcel(file.toURI().toURL()).getColumnKey(0));
    }

    @Test
    public void fromJSONThroughEachEntryPoint() throws Exception {
        // The second record reorders the keys, adds b and l, and gives s an explicit null.
        final URL url = write("a.json", "{\"data\": [{\"s\": \"x\", \"i\": 1, \"m\": 2},\n"
                + "{\"i\": 2, \"m\": 2.5, \"b\": true, \"l\": 3000000000, \"s\": null}]}", "UTF-8");
        final DataFrame f = CPDataFrameFactory.fromJSON(url);
        // Columns are expected in order of first appearance: s, i and m from the first record,
        // then b and l.
        assertEquals(Arrays.asList("s", "i", "m", "b", "l"), Arrays.asList(f.getColumnKey(0), f.getColumnKey(1),
                f.getColumnKey(2), f.getColumnKey(3), f.getColumnKey(4)));
        assertColumn(f, "s", String.class, "x", null);
        assertColumn(f, "i", Integer.class, 1, 2);
        // m mixes 2 and 2.5, so the whole number reads as 2.0 in a Double column.
        assertColumn(f, "m", Double.class, 2.0, 2.5);
        // A key missing from a record reads as null.
        assertColumn(f, "b", Boolean.class, null, true);
        // 3000000000 is outside the int range, so l is Double rather than Integer.
        assertColumn(f, "l", Double.class, null, 3e9);

        // The instance method takes the URL as a string.
        assertColumn(CPDataFrameFactory.getInstance().fromJSON(url.toString()), "m", Double.class, 2.0, 2.5);
        final DataFrame[] created = new DataFrame[1];
        // This overload hands the frame to a callback; the one-element array lets the lambda store
        // it, and the next line reads it at once.
        CPDataFrameFactory.getInstance().fromJSON(url.toString(), frame -> created[0] = frame);
        assertColumn(created[0], "i", Integer.class, 1, 2);
    }

    @Test
    public void exportsReadBack() throws Exception {
        final String[] names = {"t", "n", "x", "day", "flag"};
        final Class[] classes = {String.class, Integer.class, Double.class, Date.class, Boolean.class};
        // The rows hold a comma, embedded quotes, a newline, a null and negative numbers, so
        // escaping and typing are tested after each round trip.
        final Object[][] rows = {{"a,b", 1, 1.5, DAY, true}, {"say \"hi\"", null, 2.0, TIME, false}, {"two\nlines", -7, -3.25, DAY, true}};
        final DataFrame source = CPDataFrameFactory.fromRowMajorArray(names, classes, rows);
        // Each format writes its own file and then reads it with the loader for that format.
        for (String format : new String[]{"csv", "tsv", "json", "xls", "xlsx"}) {
            final File file = tmp.newFile("r." + format);
            final URL url = file.toURI().toURL();
            final DataFrame f;
            if (format.equals("csv")) {
                SwingDataFrameExporter.exportCSV(source, file);
                f = SwingDataFrameFactory.fromCSV(url);
            } else if (format.equals("tsv")) {
                SwingDataFrameExporter.exportTSV(source, file);
                f = SwingDataFrameFactory.fromTSV(url);
            } else if (format.equals("json")) {
                SwingDataFrameExporter.exportJSON(source, file);
                f = CPDataFrameFactory.fromJSON(url);
            } else {
                if (format.equals("xls")) {
                    SwingDataFrameExporter.exportExcel(source, file);
                } else {
                    SwingDataFrameExporter.exportExcelX(source, file);
                }
                f = SwingDataFrameFactory.fromExcel(url);
            }
            // Excel stores numbers as doubles, so the Integer column n reads back as Double.
            final boolean excel = format.startsWith("xls");
            assertEquals(format, 5, f.getColumnCount());
            for (int j = 0; j < 5; j++) {
                assertEquals(format, names[j], f.getColumnKey(j));
                assertEquals(format + j, excel && j == 1 ? Double.class : classes[j], f.getColumnClass(names[j]));
                for (int i = 0; i < rows.length; i++) {
                    // Only Integer values are widened, for example -7 to -7.0; a null stays null.
                    final Object expected = excel && rows[i][j] instanceof Integer ? (Object) ((Integer) rows[i][j]).doubleValue() : rows[i][j];
                    assertEquals(format + i + j, expected, f.getValueAt(i, names[j]));
                }
            }
        }
    }

    @Test
    public void missingFileIsIOException() throws Exception {
        // The file is never created in the folder.
        final URL url = new File(tmp.getRoot(), "missing").toURI().toURL();
        // Each loader is wrapped in a Callable so that one loop checks all four; an exception
        // other than IOException propagates and fails the test.
        for (Callable<?> load : Arrays.<Callable<?>>asList(() -> SwingDataFrameFactory.fromCSV(url),
                () -> SwingDataFrameFactory.fromTSV(url), () -> SwingDataFrameFactory.fromExcel(url),
                () -> CPDataFrameFactory.fromJSON(url))) {
            try {
                load.call();
                fail("no IOException");
            } catch (IOException expected) {
            }
        }
    }
}
