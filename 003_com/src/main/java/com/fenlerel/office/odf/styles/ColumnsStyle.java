package com.fenlerel.office.odf.styles;

import java.util.ArrayList;

/**
 * The columns of a page or section (style:columns): the column count among its properties, the
 * properties of each style:column in order and those of the style:column-sep, if any.
 */
public class ColumnsStyle extends PropertySet {
    protected ArrayList<PropertySet> columnList;
    protected PropertySet separator;

    /**
     * The columns' property sets in order, or null when no column was given.
     */
    public ArrayList<PropertySet> getColumnList() {
        return columnList;
    }

    /**
     * The separator's properties, or null when the columns have no separator line.
     */
    public PropertySet getSeparator() {
        return separator;
    }
}
