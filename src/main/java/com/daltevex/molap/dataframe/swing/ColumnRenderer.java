/*
 * List cell renderer that shows each value by its toString text and shows "---" for null, such as
 * the null entry that ColumnsComboBoxModel can add.
 */
package com.daltevex.molap.dataframe.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ColumnRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value != null) {
            return super.getListCellRendererComponent(list, value.toString(), index, isSelected, cellHasFocus);
        } else {
            return super.getListCellRendererComponent(list, "---", index, isSelected, cellHasFocus);
        }
    }
}
