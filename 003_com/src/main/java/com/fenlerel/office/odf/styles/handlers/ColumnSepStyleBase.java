package com.fenlerel.office.odf.styles.handlers;

/**
 * The style:column-sep of a style:columns element: the line between the columns.
 */
public abstract class ColumnSepStyleBase extends PropertyElementHandler {
    public ColumnSepStyleBase() {
        super("column-sep");
    }
}
