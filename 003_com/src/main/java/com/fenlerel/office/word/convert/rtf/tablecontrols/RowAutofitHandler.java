/*
 * Passes the parameter of the autofit control, narrowed with intValue, to setRowAutofit; a control
 * with no parameter sends nothing.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowAutofitHandler extends AbstractControlHandler
{
    public RowAutofitHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setRowAutofit(value.intValue());
    }

}
