/*
 * Passes the control's parameter to the sink as column spacing; a control with no parameter is
 * ignored.
 */
package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;

public class ColumnSpacingHandler extends ControlHandlerBase
{
	public ColumnSpacingHandler(ControlSink target)
	{
		super(target);
	}

	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		if (parameter != null)
		{
			target.setColumnSpacing(parameter.intValue());
		}
	}
}
