package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;

/**
 * Writes the spacing parameter to the sink; a control without a parameter is ignored, leaving the
 * earlier spacing unchanged.
 */
public class SpacingBeforeHandler extends ControlHandlerBase
{

	public SpacingBeforeHandler(ControlSink target)
	{
		super(target);

	}

	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		if (parameter != null)
			target.setSpacingBefore(parameter.intValue());
	}

}
