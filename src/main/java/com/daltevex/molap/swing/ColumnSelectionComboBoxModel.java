/*
 * Builds a Swing combo box model that lists a data frame's columns and keeps its selected item in
 * two-way sync with a single-selection object. The constructor fills the items, skipping
 * non-numeric or hidden columns when asked and showing a column's label in its place when one is
 * given. bindSelection then wires listeners in both directions, using the reverse label map to
 * turn a chosen label back into its column.
 */
package com.daltevex.molap.swing;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.selection.SingleSelectionListener;
import com.daltevex.selection.implementation.SingleSelectionEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ColumnSelectionComboBoxModel<Column> extends DefaultComboBoxModel {
    private final Map<Column, String> labels;
    /**
     * Reverse of labels, used to map a selected label string back to its column; if two columns
     * share a label, the entry iterated last wins.
     */
    private final Map<String, Column> columnsByLabel;

    public ColumnSelectionComboBoxModel(final MutableSingleSelection<Column> selection,
                                        final DataFrame<?, Column, ?> dataFrame,
                                        boolean numericColumnsOnly,
                                        boolean includeEmptySelection) {
        this(selection, dataFrame, numericColumnsOnly, includeEmptySelection, null, null);
    }

    public ColumnSelectionComboBoxModel(final MutableSingleSelection<Column> selection,
                                        final DataFrame<?, Column, ?> dataFrame,
                                        boolean numericColumnsOnly,
                                        boolean includeEmptySelection,
                                        Set<Column> hiddenColumns,
                                        Map<Column, String> labels) {
        this.labels = labels;
        if (labels != null) {
            columnsByLabel = new HashMap<>();
            for (Map.Entry<Column, String> entry : labels.entrySet()) {
                columnsByLabel.put(entry.getValue(), entry.getKey());
            }
        } else {
            columnsByLabel = null;
        }

        // A leading null item lets the user choose no column, which passes null on to the
        // selection.
        if (includeEmptySelection) {
            addElement(null);
        }

        for (Column column : dataFrame.columns()) {
            // Skips columns whose class is not Number or a subclass, so a String column is dropped
            // while an Integer one is kept.
            if (numericColumnsOnly && !Number.class.isAssignableFrom(dataFrame.getColumnClass(column))) {
                continue;
            }
            if (hiddenColumns != null && hiddenColumns.contains(column)) {
                continue;
            }
            if (labels != null && labels.containsKey(column)) {
                addElement(labels.get(column));
            } else {
                addElement(column);
            }
        }

        bindSelection(selection);
    }

    /**
     * Called once from the constructor; each further call would add another pair of listeners.
     */
    private void bindSelection(final MutableSingleSelection<Column> selection) {
        selection.addSingleSelectionListener(new SingleSelectionListener<Column>() {
            public void selectionChanged(SingleSelectionEvent<Column> singleSelectionEvent) {

                // Translates the new column to its label so the selected item matches the label
                // shown in the list.
                if (labels != null && labels.containsKey(singleSelectionEvent.getCurrentSelection())) {
                    setSelectedItem(labels.get(singleSelectionEvent.getCurrentSelection()));
                } else {
                    setSelectedItem(singleSelectionEvent.getCurrentSelection());
                }
            }
        });
        // Initial sync, so the model shows the selection's current value before any event arrives.
        if (labels != null && labels.containsKey(selection.getSelected())) {
            setSelectedItem(labels.get(selection.getSelected()));
        } else {
            setSelectedItem(selection.getSelected());
        }
        // Registered after the initial sync so that sync does not write back; later changes to the
        // selected item fire contentsChanged, which pushes the choice to the selection.
        addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
                // A label string maps back to its column; otherwise the item is itself a column or
                // null and is cast unchecked.
                if (columnsByLabel != null && columnsByLabel.containsKey(getSelectedItem())) {
                    selection.setSelected(columnsByLabel.get(getSelectedItem()));
                } else {
                    selection.setSelected((Column) getSelectedItem());
                }
            }
        });
    }
}
