/*
 * Sends a fixed row alignment chosen at construction and ignores the parameter; the registry
 * builds three instances, passing 0, 2 and 1.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class RowAlignmentHandler extends AbstractControlHandler
{
    protected int _alignment;

    public RowAlignmentHandler(TableSink sink, int alignment)
    {
        super(sink);
        _alignment = alignment;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.setRowAlignment(_alignment);
    }

}
