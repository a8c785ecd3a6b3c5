/*
 * Passes the numeric indent type, narrowed with intValue, to setTableIndentType; a control without
 * a parameter makes no call.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class TableIndentTypeHandler extends AbstractControlHandler
{
    public TableIndentTypeHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setTableIndentType(value.intValue());
    }

}
