/*
 * Passes the parameter to the sink as column width and skips controls that have no parameter.
 */
package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class ColumnWidthHandler extends ControlHandlerBase
{

	public ColumnWidthHandler(ControlSink target)
	{
		super(target);
	}

	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		if (parameter != null)
			target.setColumnWidth(parameter.intValue());
	}

}
