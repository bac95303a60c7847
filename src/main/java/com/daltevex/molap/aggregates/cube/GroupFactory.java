/*
 * Public way to build a Group, whose constructor is package-private.
 */
package com.daltevex.molap.aggregates.cube;

public class GroupFactory {

    public static Group create(Object[] path) {
        return new Group(path);
    }
}
