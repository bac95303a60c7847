/*
 * Checks that a DefaultDataFrame over a table model of strings re-types each column to Integer,
 * Double, Boolean, Date, Geometry, URL, Color or String, and does so only when every non-empty
 * cell converts. Each case builds the frame through convert and reads it back with assertColumn.
 */
package com.daltevex.molap.dataframe;

import static org.junit.Assert.assertEquals;

import com.daltevex.molap.exporter.AbstractDataFrameWriter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.net.URL;
import java.util.Date;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TypeConversionTest {

    private static DefaultDataFrame<Object> convert(final String names, final Object[]... rows) {
        return new DefaultDataFrame<Object>(new DefaultTableModel(rows, names.split(",")), true);
    }

    /**
     * Checks the column class first, then only as many rows as values are given. The message, such
     * as i2, names the failing cell.
     */
    private static void assertColumn(final DataFrame<Integer, String, Object> frame, final String column, final Class type, final Object... values) {
        assertEquals(column, type, frame.getColumnClass(column));
        for (int row = 0; row < values.length; row++) {
            assertEquals(column + row, values[row], frame.getValueAt(row, column));
        }
    }

    @Test
    public void tableModelColumnsConvertToTheirTypes() throws Exception {
        // Empty strings and nulls both come back as null. Booleans and hex colours are read
        // regardless of case, as the FALSE and #00FF7f cells show.
        final DefaultDataFrame<Object> frame = convert("i,d,b,t,g,u,c,s",
                new Object[]{"1", "1.5", "true", "2020-01-05", "POINT (1 2)", "http://a.b/c?x=1", "#ff0000", "x"},
                new Object[]{"-30", "", "FALSE", "05.01.2020 13:04:05", "POINT (3 4)", null, "#00FF7f", ""},
                new Object[]{null, "-2", null, "", null, "ftp://h/p", null, null},
                new Object[]{"", null, "", null, "", "", "", "12"});
        assertEquals(4, frame.getRowCount());
        assertColumn(frame, "i", Integer.class, 1, -30, null, null);
        assertColumn(frame, "d", Double.class, 1.5, null, -2.0, null);
        assertColumn(frame, "b", Boolean.class, true, false, null, null);
        assertColumn(frame, "u", URL.class, new URL("http://a.b/c?x=1"), null, new URL("ftp://h/p"), null);
        assertColumn(frame, "c", Color.class, Color.RED, new Color(0, 255, 127), null, null);
        assertColumn(frame, "s", String.class, "x", null, null, "12");
        assertEquals(Date.class, frame.getColumnClass("t"));
        // dateToString is expected to give each date back in its input form, with a time part only
        // where one was given.
        assertEquals("2020-01-05", AbstractDataFrameWriter.dateToString((Date) frame.getValueAt(0, "t")));
        assertEquals("05.01.2020 13:04:05", AbstractDataFrameWriter.dateToString((Date) frame.getValueAt(1, "t")));
        assertEquals(null, frame.getValueAt(2, "t"));
        assertEquals(Point.class, frame.getColumnClass("g"));
        assertEquals("POINT (3 4)", ((Geometry) frame.getValueAt(1, "g")).toText());
        assertEquals(null, frame.getValueAt(3, "g"));
    }

    @Test
    public void onlyColumnsWhoseEveryValueConvertsChangeType() {
        final DefaultDataFrame<Object> frame = convert("f,hex,suffix,mixed,date,nan,big,geo,int,dbl,none",
                new Object[]{"3.0", "0x1F", "1d", "1", "2020-13-01", "NaN", "3000000000", "POINT (1 2)", 7, 2.0, null},
                new Object[]{"4", "10", "2", "abc", "2020-01-05", "1", "1", "LINESTRING (0 0, 1 1)", -1, 3.5, ""});
        assertColumn(frame, "f", Double.class, 3.0, 4.0);
        // Hex, a numeric suffix, an impossible month 13, NaN and the text abc each keep their
        // whole column as String.
        assertColumn(frame, "hex", String.class, "0x1F", "10");
        assertColumn(frame, "suffix", String.class, "1d", "2");
        assertColumn(frame, "mixed", String.class, "1", "abc");
        assertColumn(frame, "date", String.class, "2020-13-01", "2020-01-05");
        assertColumn(frame, "nan", String.class, "NaN", "1");
        // 3000000000 lies beyond the int range, so the column becomes Double, not Integer.
        assertColumn(frame, "big", Double.class, 3e9, 1.0);
        // A point mixed with a linestring gives the shared Geometry class rather than Point.
        assertEquals(Geometry.class, frame.getColumnClass("geo"));
        assertColumn(frame, "int", Integer.class, 7, -1);
        assertColumn(frame, "dbl", Double.class, 2.0, 3.5);
        // The column holds only null and an empty string, so it gets Object and both cells read as
        // null.
        assertColumn(frame, "none", Object.class, null, null);
    }
}
