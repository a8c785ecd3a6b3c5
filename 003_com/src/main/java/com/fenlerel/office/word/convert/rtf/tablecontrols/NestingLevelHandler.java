/*
 * Sends the table nesting level to the sink; a control with no parameter sends level 0, exactly as
 * an explicit 0 would.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class NestingLevelHandler extends AbstractControlHandler
{

    public NestingLevelHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value == null)
            sink.setNestingLevel(0);
        else
            sink.setNestingLevel(value.intValue());
    }

}
