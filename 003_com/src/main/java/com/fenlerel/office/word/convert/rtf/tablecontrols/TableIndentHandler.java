/*
 * Passes the table indent parameter to setTableIndent; a control with no parameter sends nothing.
 * The indent's type arrives through TableIndentTypeHandler.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class TableIndentHandler extends AbstractControlHandler
{
    public TableIndentHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setTableIndent(value.intValue());

    }
}
