package com.daltevex.molap.exporter;

/**
 * Base of the classes that write a DataFrame to files.
 */
public abstract class DataFrameExporter {
}
