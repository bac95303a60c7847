/*
 * Groups the rows of the cube's data frame as the cuboid directs and computes aggregation values
 * on request. The grouping is built lazily on first use and cached in rowsByGroup and groups. Any
 * change event from the frame clears both caches and tells the weakly held query listeners, so the
 * next read regroups. Each group holds one value per cube dimension, with Cuboid.ALL wherever the
 * cuboid does not group by that dimension.
 */
package com.daltevex.molap.aggregates.query;

import com.daltevex.molap.aggregates.cube.Dimensions;
import com.daltevex.molap.aggregates.cube.Group;
import com.daltevex.molap.aggregates.cube.GroupFactory;
import com.daltevex.molap.aggregates.cuboid.Cuboid;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.DataFrameEvent;
import com.daltevex.molap.dataframe.DataFrameListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cuboid and its aggregations: the groups of the cube's rows and a value for each group and
 * aggregation.
 */
public class Query {

    private final Cuboid cuboid;

    private final Aggregation[] aggregations;

    private final List<WeakReference<QueryListener>> listeners = new CopyOnWriteArrayList<WeakReference<QueryListener>>();

    private Map<Group, List<Object>> rowsByGroup;

    private List<Group> groups;

    /**
     * Kept in a field because the frame holds it only weakly, so it stays registered for as long
     * as this query is reachable.
     */
    private final DataFrameListener frameListener = new DataFrameListener() {
        public void dataFrameChanged(DataFrameEvent event) {
            rowsByGroup = null;
            groups = null;
            for (WeakReference<QueryListener> reference : listeners) {
                final QueryListener listener = reference.get();
                if (listener != null) {
                    listener.queryChanged();
                } else {
                    // Drops listeners that have been garbage-collected; the copy-on-write list
                    // allows this removal during iteration.
                    listeners.remove(reference);
                }
            }
        }
    };

    public Query(Cuboid cuboid, Aggregation... aggregations) {
        this.cuboid = cuboid;
        this.aggregations = aggregations;
        cuboid.getCube().getDataFrame().addWeakDataFrameListener(frameListener);
    }

    public Cuboid getCuboid() {
        return cuboid;
    }

    public Aggregation[] getAggregations() {
        return aggregations;
    }

    public Dimensions getDimensions() {
        return cuboid.getCube().getDimensions();
    }

    /**
     * @return the distinct groups of the frame's rows, in first-seen order
     */
    public List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<Group>(getRowsByGroup().keySet());
        }
        return groups;
    }

    public Object getValue(Group group, Aggregation aggregation) {
        // Aggregates afresh on each call, since only the grouping is cached. A group absent from
        // the grouping passes null as the row list.
        return aggregation.aggregate(cuboid.getCube().getDataFrame(), getRowsByGroup().get(group));
    }

    private Map<Group, List<Object>> getRowsByGroup() {
        if (rowsByGroup == null) {
            final DataFrame frame = cuboid.getCube().getDataFrame();
            final Object[] path = getDimensions().path;
            final Map<Group, List<Object>> map = new LinkedHashMap<Group, List<Object>>();
            for (Object row : frame.rows()) {
                final Object[] values = new Object[path.length];
                for (int i = 0; i < path.length; i++) {
                    // Example: with cube dimensions (region, year) and cuboid dimensions (region),
                    // a row with region N and year 5 gives the group [N, ALL].
                    values[i] = cuboid.getDimensions().getIndex(path[i]) >= 0 ? frame.getValueAt(row, path[i]) : Cuboid.ALL;
                }
                final Group group = GroupFactory.create(values);
                // Groups with equal values are equal keys, so rows that share them collect in one
                // list, in frame order.
                if (!map.containsKey(group)) {
                    map.put(group, new ArrayList<Object>());
                }
                map.get(group).add(row);
            }
            rowsByGroup = map;
        }
        return rowsByGroup;
    }

    public void addWeakQueryListener(QueryListener listener) {
        listeners.add(new WeakReference<QueryListener>(listener));
    }

    public void removeQueryListener(QueryListener listener) {
        for (WeakReference<QueryListener> reference : listeners) {
            final QueryListener l = reference.get();
            if (l == null || l == listener) {
                listeners.remove(reference);
            }
        }
    }
}
