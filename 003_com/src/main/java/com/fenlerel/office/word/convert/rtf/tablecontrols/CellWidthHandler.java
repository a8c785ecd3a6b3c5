/*
 * Hands the parameter of the cell width control to the sink's setCellWidth; a control without a
 * parameter makes no call.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class CellWidthHandler extends AbstractControlHandler
{
    public CellWidthHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
        {
            sink.setCellWidth(value.intValue());
        }
    }
}
