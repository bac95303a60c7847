/*
 * Query calls it, with no details, after its frame changes.
 */
package com.daltevex.molap.aggregates.query;

import java.util.EventListener;

public interface QueryListener extends EventListener {

    void queryChanged();
}
