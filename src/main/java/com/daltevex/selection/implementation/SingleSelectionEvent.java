/*
 * Event that holds, besides its source, the item selected when it was built; both are fixed once
 * it is constructed.
 */
package com.daltevex.selection.implementation;

import java.util.EventObject;

public class SingleSelectionEvent<T> extends EventObject {

    private final T currentSelection;

    public SingleSelectionEvent(Object source, T currentSelection) {
        super(source);
        this.currentSelection = currentSelection;
    }

    public T getCurrentSelection() {
        return currentSelection;
    }
}
