/*
 * Passes the row height parameter, narrowed with intValue, to setRowHeight; a control without a
 * parameter makes no call to the sink.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowHeightHandler extends AbstractControlHandler
{
    public RowHeightHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
        {
            sink.setRowHeight(value.intValue());
        }
    }

}
