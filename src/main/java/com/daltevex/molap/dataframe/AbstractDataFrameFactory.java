/*
 * Leaves fromJSON to subclasses and adds nothing of its own.
 */
package com.daltevex.molap.dataframe;

public abstract class AbstractDataFrameFactory implements DataFrameFactory {
}
