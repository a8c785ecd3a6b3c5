/*
 * Passes a cell's boundary position to the sink: a present parameter is narrowed with intValue,
 * and a control with no parameter sends boundary 0 instead.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class CellBoundaryHandler extends AbstractControlHandler
{
    public CellBoundaryHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setCellBoundary(value.intValue());
        else
        {
            sink.setCellBoundary(0);
        }
    }
}
