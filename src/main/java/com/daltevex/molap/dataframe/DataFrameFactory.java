package com.daltevex.molap.dataframe;

import java.io.IOException;

public interface DataFrameFactory {

    interface Callback {
        void dataFrameCreated(DataFrame<Integer, String, Object> dataFrame);
    }

    /**
     * Loads the JSON document at the URL and hands the frame to the callback.
     */
    void fromJSON(String url, Callback callback) throws IOException;
}
