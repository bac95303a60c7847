package com.daltevex.molap.series;

import java.util.Arrays;

/**
 * Integers in an int array; a row that is not valid holds null.
 */
public class IntegerSeries extends ArraySeries<Integer> {

    private final int[] values;
    private final boolean[] valid;

    /**
     * @param valid which rows hold a value; null when all do
     */
    public IntegerSeries(Object name, int[] values, boolean[] valid) {
        super(name, values.length);
        this.values = values;
        this.valid = valid != null ? valid : filled(values.length);
    }

    private static boolean[] filled(int length) {
        final boolean[] valid = new boolean[length];
        Arrays.fill(valid, true);
        return valid;
    }

    public int getInt(int row) {
        return values[row];
    }

    public Integer get(Integer row) {
        return valid[row] ? values[row] : null;
    }

    public void set(Integer row, Integer value) {
        valid[row] = value != null;
        values[row] = value != null ? value : 0;
    }

    public Class getType() {
        return Integer.class;
    }
}
