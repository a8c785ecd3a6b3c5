package com.fenlerel.office.odf.styles.handlers;

/**
 * The style:columns element of a section or page layout; its style:column and style:column-sep
 * children are registered by registerChildHandlers.
 */
public abstract class ColumnsStyleBase extends PropertyElementHandler {
    public ColumnsStyleBase() {
        super("columns");
        registerChildHandlers();
    }

    protected abstract void registerChildHandlers();
}
