/*
 * Singleton factory that builds mutable data frames from a row-major array or from JSON loaded
 * from a URL. The JSON paths wrap the data source's SQLException in an IOException, so callers
 * handle a single checked exception.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.data.source.JSONDataSource;
import com.daltevex.molap.dataframe.AbstractDataFrameFactory;
import com.daltevex.molap.dataframe.DataFrameFactory;
import com.daltevex.molap.dataframe.DefaultDataFrame;
import com.daltevex.molap.dataframe.MutableDataFrame;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

public class CPDataFrameFactory extends AbstractDataFrameFactory {

    private static final CPDataFrameFactory instance = new CPDataFrameFactory();

    public static CPDataFrameFactory getInstance() {
        return instance;
    }

    /**
     * Each inner array of values is one row; names and classes give the column headers and types.
     */
    public static <V> MutableDataFrame<Integer, String, V> fromRowMajorArray(String[] names, Class[] classes, V[][] values) {
        return new DefaultDataFrame<V>(names, classes, values);
    }

    /**
     * The callback runs synchronously on the calling thread once loading finishes. If loading
     * fails, the IOException propagates and the callback is never called.
     */
    public void fromJSON(String url, DataFrameFactory.Callback callback) throws IOException {
        callback.dataFrameCreated(fromJSON(url));
    }

    public MutableDataFrame<Integer, String, Object> fromJSON(String url) throws IOException {
        // The string is parsed as a URL, so a malformed string raises MalformedURLException, which
        // is an IOException.
        return fromJSON(new URL(url));
    }

    public static MutableDataFrame<Integer, String, Object> fromJSON(URL url) throws IOException {
        try {
            return new DefaultDataFrame<Object>(new JSONDataSource(url).load(null));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

}
