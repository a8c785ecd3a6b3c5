package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;

/**
 * Base of the table control handlers. The handle method comes from ControlWordHandler, and all output goes
 * to the shared sink.
 */
public abstract class AbstractControlHandler implements ControlWordHandler
{
    protected TableSink sink;

    public AbstractControlHandler(TableSink sink)
    {
        this.sink = sink;
    }
}
