/*
 * Supplies keys, addresses, size and name for array-backed series, whose keys equal their row
 * positions 0 to size - 1. Subclasses hold the values and the type.
 */
package com.daltevex.molap.series;

import com.daltevex.molap.index.IntegerUniqueIndex;

/**
 * A column store keyed by row position.
 */
abstract class ArraySeries<V> extends AbstractSeries<Integer, V> implements MutableSeries<Integer, V> {

    private final Object name;
    private final IntegerUniqueIndex index;

    ArraySeries(Object name, int size) {
        this.name = name;
        // A size of 0 builds the empty index (0, -1).
        this.index = new IntegerUniqueIndex(0, size - 1);
    }

    public Integer getKey(int address) {
        return index.getKey(address);
    }

    public int getAddress(Integer key) {
        return index.getAddress(key);
    }

    public int size() {
        return index.getSize();
    }

    public Iterable<Integer> keys() {
        return index.keys();
    }

    public Object getName() {
        return name;
    }
}
