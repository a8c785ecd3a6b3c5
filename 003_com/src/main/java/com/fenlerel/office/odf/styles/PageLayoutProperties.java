package com.fenlerel.office.odf.styles;

/**
 * The page size, margins and columns of a page layout (style:page-layout-properties).
 */
public class PageLayoutProperties extends PropertySet {
    private ColumnProperties columns;

    public ColumnProperties getColumns() {
        return columns;
    }

    public void setColumns(ColumnProperties columns) {
        this.columns = columns;
    }
}
