package com.fenlerel.office.odf.styles.handlers;

/**
 * One style:column of a style:columns element.
 */
public abstract class ColumnStyleBase extends PropertyElementHandler {
    public ColumnStyleBase() {
        super("column");
    }
}
