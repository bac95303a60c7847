package com.daltevex.molap.aggregates.cube;

import java.util.Arrays;

/**
 * One value per dimension; groups with equal values are equal.
 */
public class Group {

    private final Object[] path;

    Group(Object[] path) {
        this.path = path;
    }

    public Object getPath(int index) {
        return path[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && Arrays.equals(path, ((Group) o).path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        return Arrays.toString(path);
    }
}
