/*
 * Maps a contiguous run of integers to addresses by subtraction, storing only the first key and
 * the size.
 */
package com.daltevex.molap.index;

import java.util.AbstractList;

/**
 * The integer keys first to last, at addresses 0 to last - first; (0, -1) is empty.
 */
public class IntegerUniqueIndex implements UniqueIndex<Integer> {

    private final int first;
    private final int size;

    public IntegerUniqueIndex(int first, int last) {
        this.first = first;
        // Example: first 5 and last 7 give size 3. A last value below first gives size 0 rather
        // than a negative size.
        this.size = Math.max(last - first + 1, 0);
    }

    public int getAddress(Integer key) {
        final int address = key != null ? key - first : -1;
        // With first 5 and size 3, key 6 gives address 1 and key 8 gives -1.
        return address >= 0 && address < size ? address : -1;
    }

    public Integer getKey(int address) {
        return first + address;
    }

    public int getSize() {
        return size;
    }

    public Iterable<Integer> keys() {
        return new AbstractList<Integer>() {
            public Integer get(int index) {
                return getKey(index);
            }

            public int size() {
                return size;
            }
        };
    }
}
