/*
 * Calls endRow on the sink for each occurrence of its control word; the parameter and decoder
 * state are not read.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowEndHandler extends AbstractControlHandler
{

    public RowEndHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.endRow();
    }

}
