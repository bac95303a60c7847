/*
 * Pairs a data frame with the column keys that serve as its dimensions; Query reads both when it
 * groups rows.
 */
package com.daltevex.molap.aggregates.cube;

import com.daltevex.molap.dataframe.DataFrame;

/**
 * A data frame with its dimension columns.
 */
public class Cube {

    private final DataFrame dataFrame;

    private final Dimensions dimensions;

    public Cube(DataFrame dataFrame, Dimensions dimensions) {
        this.dataFrame = dataFrame;
        this.dimensions = dimensions;
    }

    public DataFrame getDataFrame() {
        return dataFrame;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }
}
