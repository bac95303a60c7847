/*
 * Presents the groups of an aggregation query as a Swing table, with one row per group. The
 * leading columns hold the group's dimension values and the remaining columns hold one aggregate
 * each. The column layout comes from an optional dimensions override, or from the query's own
 * dimensions when no override is set. Replacing the query, changing the override, or a query
 * change notification clears the cached group-to-row map and fires a structure change so views
 * rebuild. getGroup rebuilds a group from the displayed dimension cells, and getGroupIndex maps
 * such a group back to its row.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.data.table.AbstractTableModel;
import com.daltevex.molap.aggregates.cube.Dimensions;
import com.daltevex.molap.aggregates.cube.Group;
import com.daltevex.molap.aggregates.cube.GroupFactory;
import com.daltevex.molap.aggregates.query.Query;
import com.daltevex.molap.aggregates.query.QueryListener;

import java.util.HashMap;
import java.util.Map;

public class AggregatesTableModel extends AbstractTableModel {

    /**
     * Can be set to null through setQuery, in which case the row and column counts report an empty
     * table.
     */
    private Query query;

    private Dimensions dimensions;

    /**
     * Lazily built map from group to row index; null means stale, and the next getGroupIndex call
     * rebuilds it.
     */
    private Map<Group, Integer> groupIndexCache;

    /**
     * Kept in a field so that setQuery can remove this same instance, and so that the model holds
     * a reference to it for the model's whole lifetime.
     */
    private final QueryListener queryListener = new QueryListener() {
        public void queryChanged() {
            groupIndexCache = null;
            fireTableStructureChanged();
        }
    };

    public AggregatesTableModel(Query query) {
        this.query = query;
        query.addWeakQueryListener(queryListener);
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Columns below the dimension path length are dimension columns. For example, with a path
        // of length 2 and 3 aggregations, columns 0-1 are dimensions and columns 2-4 map to
        // aggregations 0-2.
        if (columnIndex < getDimensions().path.length) {
            return getDimensions().path[columnIndex].toString();
        } else {
            final int aggregateIndex = columnIndex - getDimensions().path.length;
            return query.getAggregations()[aggregateIndex].getName();
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex < getDimensions().path.length) {
            // A dimension column's type is taken from the underlying data frame column that the
            // dimension refers to.
            return query.getCuboid().getCube().getDataFrame().getColumnClass(getDimensions().path[columnIndex]);
        } else {
            final int aggregateIndex = columnIndex - getDimensions().path.length;
            return query.getAggregations()[aggregateIndex].getType();
        }
    }

    @Override
    public int getRowCount() {
        return query != null ? query.getGroups().size() : 0;
    }

    @Override
    public int getColumnCount() {
        return query != null ? getDimensions().path.length + query.getAggregations().length : 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final Group group = query.getGroups().get(rowIndex);
        assert group != null;

        // Group paths follow the query's dimension order, but an override may order dimensions
        // differently. For example, with an override path [b, a] and query path [a, b], column 0
        // is b, which is translated to index 1 before reading the group path.
        if (columnIndex < getDimensions().path.length) {
            if (dimensions != null) {
                final Object dimension = getDimensions().path[columnIndex];
                columnIndex = query.getDimensions().getIndex(dimension);
            }

            return group.getPath(columnIndex);
        } else {
            final int aggregateIndex = columnIndex - getDimensions().path.length;
            return query.getValue(group, query.getAggregations()[aggregateIndex]);
        }
    }

    public void setDimensions(Dimensions dimensions) {
        // Uses a reference comparison, so setting the same instance again does nothing and fires
        // no event.
        if (this.dimensions != dimensions) {
            this.dimensions = dimensions;
            groupIndexCache = null;
            fireTableStructureChanged();
        }
    }

    public Dimensions getDimensions() {
        // When the override is null, the query's dimensions are used.
        return dimensions != null ? dimensions : query.getDimensions();
    }

    public void setQuery(Query query) {
        if (this.query != query) {
            // Detaches from the old query before the swap so that it no longer triggers events on
            // this model.
            if (this.query != null) {
                this.query.removeQueryListener(queryListener);
            }
            this.query = query;
            groupIndexCache = null;
            if (this.query != null) {
                this.query.addWeakQueryListener(queryListener);
            }
            fireTableStructureChanged();
        }
    }

    /**
     * Returns the row index associated with a group
     *
     * @param group
     * @return row index of the group or null if the group could not be found
     */
    public Integer getGroupIndex(Group group) {
        // The map is built over every row at once by calling getGroup for each one, so the first
        // lookup costs a full pass over the rows. Later lookups are hash lookups until something
        // clears the cache.
        if (groupIndexCache == null) {
            groupIndexCache = new HashMap<>();
            for (int i = 0; i < getRowCount(); i++) {
                final Group rowGroup = getGroup(i);
                // If two rows yield equal groups, the first row keeps the index and each later
                // duplicate is reported on standard error.
                if (!groupIndexCache.containsKey(rowGroup)) {
                    groupIndexCache.put(rowGroup, i);
                } else {
                    System.err.println("Not unique " + rowGroup);
                }
            }
        }
        // Returns null for a group that is not among the current rows.
        return groupIndexCache.get(group);
    }

    public Group getGroup(int rowIndex) {

        // Uses the displayed dimension order, which may come from the override, so the values here
        // are in column order and not necessarily in the query's group path order.
        final Object[] path = getDimensions().path;
        final Object[] values = new Object[path.length];

        for (int columnIndex = 0; columnIndex < path.length; columnIndex++) {
            values[columnIndex] = getValueAt(rowIndex, columnIndex);
        }

        return GroupFactory.create(values);
    }
}
