/*
 * Ends the current cell in the sink each time its control word appears, without reading the
 * parameter or the decoder state.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class CellEndHandler extends AbstractControlHandler
{

    public CellEndHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.endCell();
    }
}
