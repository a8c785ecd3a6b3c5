/*
 * Calls endNestedRow on the sink on each occurrence, the nested counterpart of RowEndHandler;
 * parameter and state are ignored.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class NestedRowHandler extends AbstractControlHandler
{
    public NestedRowHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.endNestedRow();
    }
}
