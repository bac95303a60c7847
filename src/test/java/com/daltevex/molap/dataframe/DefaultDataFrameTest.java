/*
 * Tests DefaultDataFrame and related frames: building from row arrays, copying and wrapping Swing
 * table models, reindexing by key columns, joins, column removal, freezing to a file and Java
 * serialization. JUnit creates a new instance for each test method, so the shared sales frame is
 * rebuilt each time and one test's edits do not reach another. assertFrame compares the row count,
 * column keys, column classes and every row by position, and it is the check used for each
 * read-back.
 */
package com.daltevex.molap.dataframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltevex.molap.dataframe.swing.CPDataFrameFactory;
import com.daltevex.molap.dataframe.swing.SwingDataFrameFactory;
import com.daltevex.molap.dataframe.swing.TableModelDataFrame;
import com.daltevex.molap.exporter.SwingDataFrameExporter;
import com.daltevex.molap.index.DefaultUniqueIndex;
import com.daltevex.molap.index.IntegerUniqueIndex;
import com.daltevex.molap.index.MultiKey;
import com.daltevex.molap.index.UniqueIndex;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultDataFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Casts to DefaultDataFrame, so the factory must return that class for row arrays.
     */
    private static DefaultDataFrame<Object> frame(String[] names, Class[] classes, Object[]... rows) {
        return (DefaultDataFrame<Object>) CPDataFrameFactory.fromRowMajorArray(names, classes, rows);
    }

    private static List<Object> row(DataFrame frame, Object rowKey) {
        final List<Object> values = new ArrayList<Object>();
        for (Object column : frame.columns()) {
            values.add(frame.getValueAt(rowKey, column));
        }
        return values;
    }

    /**
     * Rows are matched by position through getRowKey, so frames with different row keys compare
     * equal when their values line up; only the expected frame's columns are iterated.
     */
    private static void assertFrame(DataFrame expected, DataFrame actual) {
        assertEquals(expected.getRowCount(), actual.getRowCount());
        for (int j = 0; j < expected.getColumnCount(); j++) {
            assertEquals(expected.getColumnKey(j), actual.getColumnKey(j));
            assertEquals(expected.getColumnClass(expected.getColumnKey(j)), actual.getColumnClass(actual.getColumnKey(j)));
        }
        for (int i = 0; i < expected.getRowCount(); i++) {
            assertEquals(row(expected, expected.getRowKey(i)), row(actual, actual.getRowKey(i)));
        }
    }

    /**
     * Row 1 has a null units value and row 2 a null city, so nulls appear in every test that uses
     * sales.
     */
    private final DefaultDataFrame<Object> sales = frame(new String[]{"city", "year", "units"},
            new Class[]{String.class, Integer.class, Double.class},
            new Object[]{"Bern", 2020, 1.5}, new Object[]{"Genf", 2021, null}, new Object[]{null, 2020, 3.25});

    @Test
    public void rowMajorArrayGivesCellsKeysAndClasses() {
        assertEquals(3, sales.getRowCount());
        assertEquals("year", sales.getColumnKey(1));
        // The row keys are 0, 1 and 2, so key 2 sits at address 2.
        assertEquals(2, sales.getRowAddress(2));
        assertEquals(Double.class, sales.getColumnClass("units"));
        assertEquals(java.util.Arrays.asList("Genf", 2021, null), row(sales, 1));
        sales.setValueAt(1, "units", 7.0);
        sales.setValueAt(2, "city", "Chur");
        assertEquals(java.util.Arrays.asList("Chur", 2020, 3.25), row(sales, 2));
        // The value set through the frame shows in the series returned by getColumn.
        assertEquals(7.0, sales.getColumn("units").get(1));
    }

    @Test
    public void tableModelFramesCopyAndFollowTheModel() {
        // The override gives the model column classes, which DefaultTableModel otherwise reports
        // as Object.
        final DefaultTableModel model = new DefaultTableModel(new Object[][]{{"a", 1}, {"b", 2}}, new Object[]{"name", "n"}) {
            public Class<?> getColumnClass(int column) {
                return column == 0 ? String.class : Integer.class;
            }
        };
        // fromTableModel copies the model at this point, while the TableModelDataFrame on the next
        // line reads it live.
        final DataFrame<Integer, String, Object> copy = SwingDataFrameFactory.fromTableModel(model);
        final TableModelDataFrame view = new TableModelDataFrame(model);
        final List<DataFrameEvent> events = new ArrayList<DataFrameEvent>();
        final DataFrameListener listener = events::add;
        view.addWeakDataFrameListener(listener);

        model.addRow(new Object[]{"c", 3});
        // The copy keeps two rows after addRow on the model.
        assertEquals(2, copy.getRowCount());
        assertEquals(Integer.class, copy.getColumnClass("n"));
        assertEquals(3, view.getRowCount());
        assertEquals(3, view.getColumn("n").get(2));
        // The added row is reported as a single structure change.
        assertEquals(1, events.size());
        assertEquals(true, events.get(0).isStructureChanged());

        // Puts a String into the Integer column n of row 0.
        model.setValueAt("x", 0, 1);
        try {
            SwingDataFrameFactory.fromTableModel(model);
            fail("a text in an Integer column was dropped");
        } catch (IllegalStateException expected) {
            // Copying now fails with an IllegalStateException that wraps the
            // IllegalArgumentException raised for the mismatched value.
            assertEquals(IllegalArgumentException.class, expected.getCause().getClass());
        }
    }

    @Test
    public void reindexJoinAndRemoveColumns() {
        final DefaultDataFrame<Object> prices = frame(new String[]{"town", "yr", "price"},
                new Class[]{String.class, Integer.class, Double.class},
                new Object[]{"Genf", 2021, 8.0}, new Object[]{"Bern", 2020, 9.0});
        // Rows keyed by the pair town and yr, looked up with a MultiKey of the values in that
        // order.
        final MutableDataFrame<MultiKey, String, Object> byKey = prices.reindexRows("town", "yr");
        assertEquals(8.0, byKey.getValueAt(new MultiKey(new Object[]{"Genf", 2021}), "price"));
        // A pair that is not in the index reads as null rather than throwing.
        assertNull(byKey.getValueAt(new MultiKey(new Object[]{"Genf", 2020}), "price"));

        // Joining on city and year matches the Bern 2020 row of sales to the price 9.0, which is
        // appended after units.
        final DataFrame joined = sales.join(byKey.getColumn("price"), new String[]{"city", "year"});
        assertEquals(java.util.Arrays.asList("Bern", 2020, 1.5, 9.0), row(joined, 0));

        // The left join keeps every sales row and appends all three price columns; a row without a
        // match gets nulls there.
        final DataFrame<Integer, String, Object> left = sales.leftJoin(byKey, new String[]{"city", "year"});
        // Genf 2021 matches, so the key values from the price frame appear again after units.
        assertEquals(java.util.Arrays.asList("Genf", 2021, null, "Genf", 2021, 8.0), row(left, 1));
        // Row 2 has a null city, so it finds no match.
        assertEquals(java.util.Arrays.asList(null, 2020, 3.25, null, null, null), row(left, 2));

        // The recipe gives row keys Genf and Bern, in the same order as the town values of prices,
        // and keeps the columns.
        final DataFrame<Object, String, Object> byTown = new ReIndexedDataFrame<Object, String, Object>(prices, new ReIndexedDataFrame.ReIndexRecipe<Object, String>() {
            public UniqueIndex<Object> buildRowIndex() {
                return new DefaultUniqueIndex<Object>(new Object[]{"Genf", "Bern"});
            }

            public UniqueIndex<String> buildColumnIndex() {
                return prices.getColumnIndex();
            }
        });
        // Joining on city alone gives the Bern row of sales the price 9.0 from byTown.
        assertEquals(9.0, sales.leftJoin(byTown, "city").getValueAt(0, "price"));

        final DataFrame<Integer, String, Object> fromOne = new ReIndexedDataFrame<Integer, String, Object>(prices, new ReIndexedDataFrame.ReIndexRecipe<Integer, String>() {
            public UniqueIndex<Integer> buildRowIndex() {
                return new IntegerUniqueIndex(1, 2);
            }

            public UniqueIndex<String> buildColumnIndex() {
                return prices.getColumnIndex();
            }
        });
        // Copying the reindexed frame must keep columns, classes and values; assertFrame compares
        // rows by position, so the new row keys do not matter.
        assertFrame(prices, new DefaultDataFrame<Object>(fromOne, false));

        final DefaultDataFrame<Object> removed = sales.removeColumns("city");
        assertEquals(2, removed.getColumnCount());
        // The remaining columns shift left: year is now at index 0 and units at 1.
        assertEquals("units", removed.getColumnKey(1));
        // Row 2 without its city column.
        assertEquals(java.util.Arrays.asList(2020, 3.25), row(removed, 2));
        assertEquals(Double.class, removed.getColumnClass(removed.getColumnKey(1)));
    }

    @Test
    public void freezeReadsBackIntegersDoublesAndStrings() throws Exception {
        final File file = folder.newFile("sales.frozen");
        // A null city makes the frozen string column hold a missing value.
        sales.setValueAt(0, "city", null);
        sales.freeze(file);
        // Counts the open file descriptors of the process before the file is read back.
        final int open = new File("/proc/self/fd").list().length;
        assertFrame(sales, new DefaultDataFrame<Object>(file));
        // Reading back must not leave an extra descriptor open.
        assertTrue("the file stays open", new File("/proc/self/fd").list().length <= open);

        try {
            frame(new String[]{"ok"}, new Class[]{Boolean.class}, new Object[]{true}).freeze(file);
            fail("a Boolean column was frozen without its values");
        } catch (IOException expected) {
        }
    }

    @Test
    public void serializedFramesReadBack() throws Exception {
        // Six columns, including Date and Geometry, with a row of all nulls between two full rows.
        final DefaultDataFrame<Object> frame = frame(new String[]{"name", "n", "x", "ok", "day", "shape"},
                new Class[]{String.class, Integer.class, Double.class, Boolean.class, Date.class, com.vividsolutions.jts.geom.Geometry.class},
                new Object[]{"a", 1, 0.5, true, Date.valueOf("2020-01-02"), new WKTReader().read("POINT (1 2)")},
                new Object[]{null, null, null, null, null, null},
                new Object[]{"b", -3, 1e9, false, Date.valueOf("1999-12-31"), new WKTReader().read("POLYGON ((0 0, 1 0, 1 1, 0 0))")});
        final File file = folder.newFile("frame.ser");
        SwingDataFrameExporter.exportSerialize(frame, file);

        // Every reader entry point, whether from a URL, a File, a File with a component, or a
        // stream, must return the same frame.
        assertFrame(frame, SwingDataFrameFactory.fromSerialize(file.toURI().toURL()));
        assertFrame(frame, SwingDataFrameFactory.fromBinary(file));
        assertFrame(frame, SwingDataFrameFactory.fromBinary(file, new JPanel()));
        assertFrame(frame, SwingDataFrameFactory.fromBinary(new FileInputStream(file)));
        assertFrame(frame, SwingDataFrameFactory.fromBinary(file.toURI().toURL()));

        // Overwrites the file with a gzipped object stream that holds a list instead of a frame.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeObject(new ArrayList<Object>());
        }
        // Both readers must reject the list with InvalidClassException.
        for (int i = 0; i < 2; i++) {
            try {
                Object read = i == 0 ? SwingDataFrameFactory.fromBinary(file) : SwingDataFrameFactory.fromSerialize(file.toURI().toURL());
                // If no exception came, the message shows what was read.
                fail("read " + read);
            } catch (InvalidClassException expected) {
            }
        }
    }
}
