package com.daltevex.molap.series;

/**
 * Base of the series.
 */
public abstract class AbstractSeries<K, V> implements Series<K, V> {

    @Override
    public String toString() {
        return getName() + ": " + getType();
    }
}
