/*
 * Calls startRowDefinition on the sink each time its control word appears, ignoring the parameter
 * and the decoder state.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowStartHandler extends AbstractControlHandler
{

    public RowStartHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.startRowDefinition();
    }
}
