/*
 * notifyDataFrameChanged calls it for each registered listener that is still reachable.
 */
package com.daltevex.molap.dataframe;

import java.util.EventListener;

public interface DataFrameListener extends EventListener {

    void dataFrameChanged(DataFrameEvent event);
}
