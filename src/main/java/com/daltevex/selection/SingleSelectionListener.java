/*
 * Callback that receives a SingleSelectionEvent when a single selection changes.
 */
package com.daltevex.selection;

import com.daltevex.selection.implementation.SingleSelectionEvent;

import java.util.EventListener;

public interface SingleSelectionListener<T> extends EventListener {

    void selectionChanged(SingleSelectionEvent<T> event);
}
