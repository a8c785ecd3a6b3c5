/*
 * Calls endNestedCell on the sink on each occurrence, the nested counterpart of CellEndHandler;
 * parameter and state are ignored.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class NestedCellHandler extends AbstractControlHandler
{

    public NestedCellHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.endNestedCell();
    }
}
