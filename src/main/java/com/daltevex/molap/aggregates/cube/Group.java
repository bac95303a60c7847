package com.daltevex.molap.aggregates.cube;

import com.daltevex.molap.index.MultiKey;

/**
 * One value per dimension; groups with equal values are equal.
 */
public class Group extends MultiKey {

    private final Object[] path;

    Group(Object[] path) {
        super(path);
        this.path = path;
    }

    public Object getPath(int index) {
        return path[index];
    }
}
