package com.daltevex.molap.series;

/**
 * A named, typed sequence of values, each under a key and at an address.
 */
public interface Series<K, V> {

    V get(K key);

    K getKey(int address);

    int getAddress(K key);

    int size();

    Iterable<K> keys();

    Object getName();

    Class getType();

    <L> Series<L, V> reindex(L... keys);

    Series<K, V> head(int length);

    Series<K, V> tail(int length);
}
