/*
 * A series whose value under a key can be replaced through set.
 */
package com.daltevex.molap.series;

public interface MutableSeries<K, V> extends Series<K, V> {

    void set(K key, V value);
}
