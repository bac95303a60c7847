package com.daltevex.molap.index;

/**
 * Maps each key to its address, a position from 0 to getSize() - 1.
 */
public interface UniqueIndex<K> {

    /**
     * @return the address of the key, or -1 when the key is unknown
     */
    int getAddress(K key);

    K getKey(int address);

    int getSize();

    Iterable<K> keys();
}
