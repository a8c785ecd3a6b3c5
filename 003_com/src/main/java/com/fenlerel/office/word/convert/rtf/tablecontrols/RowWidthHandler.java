/*
 * Passes the row width parameter to setRowWidth; a control without a parameter sends nothing. The
 * width's type arrives separately through RowWidthTypeHandler.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowWidthHandler extends AbstractControlHandler
{
    public RowWidthHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setRowWidth(value.intValue());

    }
}
