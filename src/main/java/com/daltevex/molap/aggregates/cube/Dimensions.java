package com.daltevex.molap.aggregates.cube;

/**
 * Dimension columns in order: column keys of a cube's frame.
 */
public class Dimensions {

    public final Object[] path;

    public Dimensions(Object... path) {
        this.path = path;
    }

    /**
     * @return the position of the dimension in the path, -1 if absent
     */
    public int getIndex(Object dimension) {
        for (int i = 0; i < path.length; i++) {
            if (path[i].equals(dimension)) {
                return i;
            }
        }
        return -1;
    }
}
