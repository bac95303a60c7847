/*
 * Builds mutable, row-keyed column stores from boxed arrays, from dictionary-coded strings, or
 * from primitive arrays with validity flags. The general create looks at the array's runtime
 * component type. Integer and Double arrays are unpacked into a primitive array plus a validity
 * mask, and any other array is wrapped as it is. Dictionary columns keep a growing list of
 * distinct strings and a byte or short array of positions into it, with -1 for null. Each store is
 * returned through an unchecked cast to the caller's value type.
 */
package com.daltevex.molap.series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the column stores. Each series is keyed by row position and typed by the class of its
 * array's components.
 */
public class SeriesFactory {

    public static <V> MutableSeries<Integer, V> create(Object[] values) {
        return create(null, values);
    }

    /**
     * Integers and doubles go to the IntegerSeries and DoubleSeries stores.
     */
    public static <V> MutableSeries<Integer, V> create(String name, Object[] values) {
        // The mask is built once from the boxed values and shared by both primitive branches; the
        // ObjectSeries branch ignores it because it keeps the nulls themselves.
        final boolean[] valid = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            valid[i] = values[i] != null;
        }
        // The test is on the array's runtime type, not its contents: an Object[] that holds only
        // Integers is not an Integer[] and becomes an ObjectSeries.
        if (values instanceof Integer[]) {
            final int[] ints = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                // A null row gets 0 in the primitive array; the false entry in the mask, not that
                // 0, marks it missing.
                ints[i] = valid[i] ? (Integer) values[i] : 0;
            }
            return (MutableSeries<Integer, V>) new IntegerSeries(name, ints, valid);
        } else if (values instanceof Double[]) {
            final double[] doubles = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                // A null row gets NaN in the slot, and its missing state goes into the mask handed
                // to DoubleSeries with the array.
                doubles[i] = valid[i] ? (Double) values[i] : Double.NaN;
            }
            return (MutableSeries<Integer, V>) new DoubleSeries(name, doubles, valid);
        }
        // The caller's array is kept, not copied, so later set calls write into it.
        return new ObjectSeries(name, values);
    }

    /**
     * A dictionary column: each row holds the address of its value in unique, -1 for null.
     */
    public static <V> MutableSeries<Integer, V> create(String name, String[] unique, byte[] addresses) {
        // Only the byte array is passed; the constructor sizes the series from whichever of the
        // two arrays is non-null.
        return (MutableSeries<Integer, V>) new DictionarySeries(name, unique, addresses, null);
    }

    public static <V> MutableSeries<Integer, V> create(String name, String[] unique, short[] addresses) {
        return (MutableSeries<Integer, V>) new DictionarySeries(name, unique, null, addresses);
    }

    /**
     * valid may be null, in which case IntegerSeries marks every row as holding a value.
     */
    public static <V> MutableSeries<Integer, V> createInteger(int[] values, boolean[] valid) {
        return (MutableSeries<Integer, V>) new IntegerSeries(null, values, valid);
    }

    public static <V> MutableSeries<Integer, V> createDouble(double[] values, boolean[] valid) {
        return (MutableSeries<Integer, V>) new DoubleSeries(null, values, valid);
    }

    /**
     * A null element is a missing value here, and the type comes from the array's component type:
     * a String[] reports String, an Object[] reports Object.
     */
    private static class ObjectSeries<V> extends ArraySeries<V> {

        private final V[] values;

        private ObjectSeries(Object name, V[] values) {
            super(name, values.length);
            this.values = values;
        }

        public V get(Integer row) {
            return values[row];
        }

        public void set(Integer row, V value) {
            values[row] = value;
        }

        public Class getType() {
            return values.getClass().getComponentType();
        }
    }

    /**
     * Exactly one of bytes and shorts is non-null, and it decides how wide each stored position
     * is.
     */
    private static class DictionarySeries extends ArraySeries<String> {

        private final List<String> unique;
        private final byte[] bytes;
        private final short[] shorts;

        private DictionarySeries(Object name, String[] unique, byte[] bytes, short[] shorts) {
            super(name, bytes != null ? bytes.length : shorts.length);
            // Copied into an ArrayList because set appends strings it has not seen, which the
            // fixed-size list from Arrays.asList would reject; the caller's array is not changed.
            this.unique = new ArrayList<String>(Arrays.asList(unique));
            this.bytes = bytes;
            this.shorts = shorts;
        }

        public String get(Integer row) {
            // A byte or short widens to int with its sign kept, so a stored -1 comes back as -1
            // and reads as null.
            final int address = bytes != null ? bytes[row] : shorts[row];
            return address >= 0 ? unique.get(address) : null;
        }

        public void set(Integer row, String value) {
            // A string already in the list reuses its first position. For example, with unique [a,
            // b], setting b stores 1, while setting c appends c and stores 2.
            int address = value != null ? unique.indexOf(value) : -1;
            if (value != null && address < 0) {
                address = unique.size();
                unique.add(value);
            }
            if (bytes != null) {
                bytes[row] = (byte) address;
            } else {
                shorts[row] = (short) address;
            }
        }

        public Class getType() {
            return String.class;
        }
    }
}
