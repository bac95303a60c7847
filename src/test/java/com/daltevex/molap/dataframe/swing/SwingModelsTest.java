/*
 * Checks the Swing adapters over data frames: DataFrameTableModel, AggregatesTableModel and the
 * two column combo-box models. frame supplies a small typed frame. dump flattens any TableModel
 * into one string, and items renders a ListModel through ColumnRenderer, so each assertion
 * compares the text a user would see. Listeners collect TableModelEvents into a list that later
 * assertions count, so the expected indexes depend on the order of the steps.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.molap.aggregates.cube.Cube;
import com.daltevex.molap.aggregates.cube.Dimensions;
import com.daltevex.molap.aggregates.cuboid.Cuboid;
import com.daltevex.molap.aggregates.query.Aggregation;
import com.daltevex.molap.aggregates.query.Query;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DefaultDataFrame;
import com.daltevex.molap.dataframe.MutableDataFrame;
import com.daltevex.molap.swing.ColumnSelectionComboBoxModel;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.selection.SingleSelectionListener;
import com.daltevex.selection.implementation.SingleSelectionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SwingModelsTest {

    /**
     * Two rows over four typed columns. name is the only String column, the one left out of the
     * numeric combo-box list below.
     */
    private static MutableDataFrame<Integer, String, Object> frame() {
        return CPDataFrameFactory.fromRowMajorArray(new String[]{"name", "n", "x", "y"},
                new Class[]{String.class, Integer.class, Double.class, Integer.class},
                new Object[][]{{"a", 1, 1.5, 7}, {"b", 2, 2.5, 8}});
    }

    /** Column names, then the rows, each cell as text. */
    private static String dump(TableModel model) {
        // The header comes first and each row follows after a bar, as in name,n,x,y|a,1,1.5,7. A
        // null cell shows as the text null.
        final StringBuilder s = new StringBuilder();
        for (int c = 0; c < model.getColumnCount(); c++) {
            s.append(c > 0 ? "," : "").append(model.getColumnName(c));
        }
        for (int r = 0; r < model.getRowCount(); r++) {
            s.append('|');
            for (int c = 0; c < model.getColumnCount(); c++) {
                s.append(c > 0 ? "," : "").append(model.getValueAt(r, c));
            }
        }
        return s.toString();
    }

    /** The items as ColumnRenderer shows them. */
    private static String items(ListModel<?> model) {
        // The text is read from the JLabel the renderer returns, so a column shows under its
        // display label rather than its key.
        final ColumnRenderer renderer = new ColumnRenderer();
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < model.getSize(); i++) {
            s.append(i > 0 ? "," : "").append(((JLabel) renderer.getListCellRendererComponent(
                    new JList<Object>(), model.getElementAt(i), i, false, false)).getText());
        }
        return s.toString();
    }

    private static Aggregation aggregation(final String name, final boolean count) {
        // This Integer aggregation uses the given name. With count true, each row key adds 1;
        // otherwise the amount cell of that row is added. For region N the amounts 1, 4 and 8 give
        // 13, and the count is 3.
        return new Aggregation() {
            public String getName() {
                return name;
            }

            public Class<?> getType() {
                return Integer.class;
            }

            public Object aggregate(DataFrame frame, List rowKeys) {
                int sum = 0;
                for (Object row : rowKeys) {
                    sum += count ? 1 : (Integer) frame.getValueAt(row, "amount");
                }
                return sum;
            }
        };
    }

    @Test
    public void dataFrameTableModelShowsTheFrameAndFollowsItsChanges() throws Exception {
        final MutableDataFrame<Integer, String, Object> frame = frame();
        final JTable table = new JTable(new DataFrameTableModel<>(frame));
        assertEquals("name,n,x,y|a,1,1.5,7|b,2,2.5,8", dump(table.getModel()));
        assertEquals("n", table.getColumnName(1));
        assertEquals(Double.class, table.getColumnClass(2));
        final List<TableModelEvent> events = new ArrayList<>();
        table.getModel().addTableModelListener(events::add);
        frame.setValueAt(1, "x", 3.5);
        // An empty invokeAndWait returns only after every task already queued on the event thread
        // has run. Any notification the model posted there therefore arrives before the events are
        // counted.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, events.size());
        // One event is expected, and it starts at row 0 even though the edited row is row 1.
        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(3.5, table.getValueAt(1, 2));

        final DefaultTableModel source = new DefaultTableModel(new Object[][]{{"a"}}, new Object[]{"s"});
        // The model wraps a live DefaultTableModel, so a column added to the source must reach the
        // JTable as a header event. The event list is shared with the first part, which puts that
        // event at index 1.
        final DataFrameTableModel<Integer, String, Object> model = new DataFrameTableModel<>(new TableModelDataFrame(source));
        final JTable live = new JTable(model);
        model.addTableModelListener(events::add);
        source.addColumn("t", new Object[]{"z"});
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, events.size());
        assertEquals(TableModelEvent.HEADER_ROW, events.get(1).getFirstRow());
        assertEquals(2, live.getColumnCount());
        assertEquals("s,t|a,z", dump(model));
    }

    @Test
    public void aggregatesTableModelShowsOneRowAGroup() {
        final DefaultTableModel source = new DefaultTableModel(new Object[][]{
                {"N", "a", 1}, {"S", "a", 2}, {"N", "b", 4}, {"N", "a", 8}}, new Object[]{"region", "product", "amount"});
        // The cube spans region and product, but the query's cuboid keeps only region. Product
        // therefore rolls up to Cuboid.ALL, and the four rows form the groups N (1+4+8=13, count
        // 3) and S (2, count 1).
        final Cube cube = new Cube(new TableModelDataFrame(source), new Dimensions("region", "product"));
        final Aggregation sum = aggregation("sum", false);
        final Query byRegion = new Query(new Cuboid(cube, new Dimensions("region")), sum, aggregation("count", true));
        final AggregatesTableModel model = new AggregatesTableModel(byRegion);
        assertEquals("region,product,sum,count|N,ALL,13,3|S,ALL,2,1", dump(model));
        assertEquals(Integer.class, model.getColumnClass(2));
        assertEquals(Cuboid.ALL, model.getValueAt(0, 1));

        // setDimensions picks and orders the dimension columns shown. First product and region
        // swap, then region alone drops product, while the aggregate columns stay.
        model.setDimensions(new Dimensions("product", "region"));
        assertEquals("product,region,sum,count|ALL,N,13,3|ALL,S,2,1", dump(model));
        model.setDimensions(new Dimensions("region"));
        assertEquals("region,sum,count|N,13,3|S,2,1", dump(model));
        for (int i = 0; i < model.getRowCount(); i++) {
            assertEquals(i, (int) model.getGroupIndex(model.getGroup(i)));
        }

        final List<TableModelEvent> events = new ArrayList<>();
        model.addTableModelListener(events::add);
        // A row added to the source reaches the model at once, without waiting on the event
        // thread. It arrives as one event and adds a new group W.
        source.addRow(new Object[]{"W", "b", 16});
        assertEquals(1, events.size());
        assertEquals("region,sum,count|N,13,3|S,2,1|W,16,1", dump(model));
        model.setDimensions(null);

        // After setDimensions(null), the copy built from the model still answers product, with
        // null for the W row.
        final DefaultDataFrame<Object> copy = new DefaultDataFrame<>(model);
        assertEquals("N", copy.getValueAt(0, "region"));
        assertNull(copy.getValueAt(2, "product"));
        assertEquals(16, copy.getValueAt(2, "sum"));

        model.setQuery(new Query(new Cuboid(cube, new Dimensions("region", "product")), sum));
        // With both dimensions kept, each region and product pair is a group: N,a is 1+8=9, and
        // the added W row gives W,b with 16. The two calls setDimensions(null) and setQuery bring
        // the event count to 3.
        assertEquals("region,product,sum|N,a,9|S,a,2|N,b,4|W,b,16", dump(model));
        assertEquals(3, (int) model.getGroupIndex(model.getGroup(3)));
        assertEquals(3, events.size());

        final DefaultDataFrame<Object> frame = new DefaultDataFrame<>(source);
        model.setQuery(new Query(new Cuboid(new Cube(frame, new Dimensions("region")), new Dimensions("region")), sum));
        assertEquals("region,sum|N,13|S,2|W,16", dump(model));
        // Moving row 1 from S to W merges it into W, giving 2+16=18, and the S group disappears.
        // The change brings two more events.
        frame.setValueAt(1, "region", "W");
        assertEquals(5, events.size());
        assertEquals("region,sum|N,13|W,18", dump(model));
    }

    @Test
    public void columnsComboBoxModelListsNumericOrAllColumns() {
        // With both flags true, the list starts with a --- entry and leaves out the String column
        // name. With both false, it lists every column as is.
        assertEquals("---,n,x,y", items(new ColumnsComboBoxModel(frame(), true, true)));
        assertEquals("name,n,x,y", items(new ColumnsComboBoxModel(frame(), false, false)));
    }

    @Test
    public void columnSelectionComboBoxModelFollowsAndSetsTheSelection() {
        final Selection selection = new Selection();
        // y is left out and x is shown under the label X value, so the combo box holds labels
        // while the selection holds column keys.
        final ColumnSelectionComboBoxModel<String> model = new ColumnSelectionComboBoxModel<>(
                selection, frame(), true, true, Set.of("y"), Collections.singletonMap("x", "X value"));
        assertEquals("---,n,X value", items(model));
        assertNull(model.getSelectedItem());

        // Choosing a label writes its column key to the selection, and null clears it.
        model.setSelectedItem("X value");
        assertEquals("x", selection.getSelected());
        model.setSelectedItem("n");
        assertEquals("n", selection.getSelected());
        model.setSelectedItem(null);
        assertNull(selection.getSelected());

        // Changes made on the selection show up in the model as the matching label.
        selection.setSelected("x");
        assertEquals("X value", model.getSelectedItem());
        selection.setSelected("n");
        assertEquals("n", model.getSelectedItem());
        assertEquals("n", selection.getSelected());
    }

    private static class Selection implements MutableSingleSelection<String> {
        private final List<SingleSelectionListener<String>> listeners = new ArrayList<>();
        private String selected;

        public String getSelected() {
            return selected;
        }

        public void setSelected(String selected) {
            // Objects.equals lets null compare, and setting an equal value fires no event.
            if (!Objects.equals(this.selected, selected)) {
                this.selected = selected;
                for (SingleSelectionListener<String> listener : listeners) {
                    listener.selectionChanged(new SingleSelectionEvent<>(this, selected));
                }
            }
        }

        public void addSingleSelectionListener(SingleSelectionListener<String> listener) {
            listeners.add(listener);
        }
    }
}
