/*
 * Calls markInTable on the sink every time its control word appears, whatever the parameter.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class InTableHandler extends AbstractControlHandler
{

    public InTableHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.markInTable();
    }

}
