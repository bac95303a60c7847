package com.daltevex.molap.aggregates.query;

import com.daltevex.molap.dataframe.DataFrame;

import java.util.List;

/**
 * A value computed over the rows of a group; handed in by the caller.
 */
public interface Aggregation {

    String getName();

    Class<?> getType();

    Object aggregate(DataFrame frame, List rowKeys);
}
