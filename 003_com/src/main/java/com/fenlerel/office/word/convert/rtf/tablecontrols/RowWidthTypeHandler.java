/*
 * Passes the numeric width type for the row to setRowWidthType; without a parameter no call is
 * made.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowWidthTypeHandler extends AbstractControlHandler
{
    public RowWidthTypeHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setRowWidthType(value.intValue());
    }

}
