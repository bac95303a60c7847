/*
 * Combo box model listing a data frame's column keys in the frame's column order. It can
 * optionally start with a null entry, and can optionally be limited to columns whose class is
 * Number or a subclass of it.
 */
package com.daltevex.molap.dataframe.swing;

import com.daltevex.molap.dataframe.DataFrame;

import javax.swing.DefaultComboBoxModel;

public class ColumnsComboBoxModel extends DefaultComboBoxModel {

    public <C> ColumnsComboBoxModel(DataFrame<?, C, ?> frame, boolean numericOnly, boolean includeNull) {
        if (includeNull) {
            addElement(null);
        }
        for (final C column : frame.columns()) {
            if (numericOnly) {
                // Primitive column classes such as int.class are not assignable to Number, so such
                // columns are skipped when numericOnly is set.
                if (!(Number.class.isAssignableFrom(frame.getColumnClass(column)))) {
                    continue;
                }
            }
            addElement(column);
        }


    }
}
