package com.daltevex.molap.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A positional index over keys: the key at address i is the i-th key given. A null key has no
 * address.
 */
public class DefaultUniqueIndex<K> implements UniqueIndex<K> {

    private final List<K> keys = new ArrayList<K>();
    private final Map<K, Integer> addresses = new HashMap<K, Integer>();

    public DefaultUniqueIndex(Object[] keys) {
        this((Iterable<K>) Arrays.asList(keys), true);
    }

    /**
     * @param unique true when the keys are distinct and each takes its position; false to build a
     *               dictionary of keys with repeats and nulls: each distinct non-null key once, in
     *               first-seen order
     */
    public DefaultUniqueIndex(Iterable<K> keys, boolean unique) {
        for (final K key : keys) {
            final boolean known = key == null || addresses.containsKey(key);
            if (!known) {
                addresses.put(key, this.keys.size());
            }
            if (unique || !known) {
                this.keys.add(key);
            }
        }
    }

    public int getAddress(K key) {
        final Integer address = key != null ? addresses.get(key) : null;
        return address != null ? address : -1;
    }

    public K getKey(int address) {
        return keys.get(address);
    }

    public int getSize() {
        return keys.size();
    }

    public Iterable<K> keys() {
        return Collections.unmodifiableList(keys);
    }

    public boolean contains(K key) {
        return getAddress(key) >= 0;
    }

    /**
     * @return an index of the other keys, in their order
     */
    public DefaultUniqueIndex<K> remove(K... keys) {
        final Set<K> removed = new HashSet<K>(Arrays.asList(keys));
        final List<K> kept = new ArrayList<K>();
        for (final K key : this.keys) {
            if (!removed.contains(key)) {
                kept.add(key);
            }
        }
        return new DefaultUniqueIndex<K>(kept, true);
    }
}
