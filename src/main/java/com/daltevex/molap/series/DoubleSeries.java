package com.daltevex.molap.series;

/**
 * Doubles in a double array; a row that is not valid holds null.
 */
public class DoubleSeries extends ArraySeries<Double> {

    private final double[] values;
    private final boolean[] valid;

    /**
     * @param valid which rows hold a value; null when NaN is the missing value
     */
    public DoubleSeries(Object name, double[] values, boolean[] valid) {
        super(name, values.length);
        this.values = values;
        this.valid = valid;
    }

    public double getDouble(int row) {
        return values[row];
    }

    public Double get(Integer row) {
        final boolean isValid = valid != null ? valid[row] : !Double.isNaN(values[row]);
        return isValid ? values[row] : null;
    }

    public void set(Integer row, Double value) {
        values[row] = value != null ? value : Double.NaN;
        if (valid != null) {
            valid[row] = value != null;
        }
    }

    public Class getType() {
        return Double.class;
    }
}
