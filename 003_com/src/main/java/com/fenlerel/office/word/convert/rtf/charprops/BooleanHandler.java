/*
 * Turns an on/off control word into a true or false character property for the span sink. No
 * parameter or any nonzero one sets true, so "b" and "b1" both set it; only a parameter of 0 sets
 * false.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;

/**
 * Use for on/off controls such as bold and italic
 */
public class BooleanHandler extends SpanHandlerBase
{
	private int propertyId;

	public BooleanHandler(SpanSink target, int propertyId)
	{
		super(target);

		this.propertyId = propertyId;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		if (parameter == null || parameter.intValue() != 0)
			target.setCharacterProperty(this.propertyId, BooleanProperty.trueValue);

		else
			target.setCharacterProperty(this.propertyId, BooleanProperty.falseValue);
	}
}
