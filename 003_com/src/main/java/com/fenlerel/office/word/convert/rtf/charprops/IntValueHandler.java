/*
 * Copies the control's parameter as an int into the property chosen at construction; fixed, scaled
 * and spacing handlers extend it and override handle.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Handles controls which have an arbitrary integer parameter.
 *
 */
public class IntValueHandler extends SpanHandlerBase
{
	protected int propertyId;

	public IntValueHandler(SpanSink target, int propertyId)
	{
		super(target);

		this.propertyId = propertyId;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		// A control with no parameter is ignored; intValue keeps only the low 32 bits of larger
		// values.
		if (parameter != null)
			target.setCharacterProperty(propertyId, IntProperty.valueOf(parameter.intValue()));
	}

}
