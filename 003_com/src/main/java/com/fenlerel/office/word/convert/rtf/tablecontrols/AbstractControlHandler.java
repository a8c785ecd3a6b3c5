package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.UriUtils;

/**
 * Base of the table control handlers. The handle method comes from UriUtils, and all output goes
 * to the shared sink.
 */
public abstract class AbstractControlHandler implements UriUtils
{
    protected TableSink sink;

    public AbstractControlHandler(TableSink sink)
    {
        this.sink = sink;
    }
}
