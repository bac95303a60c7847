package com.daltevex.selection;

/**
 * A selection of at most one item that can be changed; handed in by the caller.
 */
public interface MutableSingleSelection<T> {

    T getSelected();

    void setSelected(T selected);

    void addSingleSelectionListener(SingleSelectionListener<T> listener);
}
