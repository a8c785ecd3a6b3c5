package com.fenlerel.office.odf.styles;

import java.util.ArrayList;

/**
 * Columns that are filled in while their style:column and style:column-sep children are read.
 */
public class ColumnProperties extends ColumnsStyle {
    /**
     * Adds the properties of the next column.
     */
    public void fillColumns(PropertySet column) {
        if (columnList == null) {
            columnList = new ArrayList<PropertySet>();
        }
        columnList.add(column);
    }

    public void fillColumnSep(PropertySet columnSep) {
        separator = columnSep;
    }
}
