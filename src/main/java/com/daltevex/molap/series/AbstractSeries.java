package com.daltevex.molap.series;

/**
 * Base of the series. A series derives no other series unless it says otherwise: reindex, head and
 * tail give null.
 */
public abstract class AbstractSeries<K, V> implements Series<K, V> {

    public <L> Series<L, V> reindex(L... keys) {
        return null;
    }

    public Series<K, V> head(int length) {
        return null;
    }

    public Series<K, V> tail(int length) {
        return null;
    }

    @Override
    public String toString() {
        return getName() + ": " + getType();
    }
}
