package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;

/**
 * Writes the column number parameter to the sink; a control without a parameter is ignored, leaving the
 * earlier column unchanged.
 */
public class ColumnNumberHandler extends ControlHandlerBase
{

	public ColumnNumberHandler(ControlSink target)
	{
		super(target);

	}

	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		if (parameter != null)
			target.setColumnNumber(parameter.intValue());
	}

}
