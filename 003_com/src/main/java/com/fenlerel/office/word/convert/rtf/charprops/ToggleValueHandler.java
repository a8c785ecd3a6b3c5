/*
 * Writes a fixed "on" value unless the parameter is 0, in which case it writes defaultValue; for
 * example "strike" stores 1 and "strike0" stores 0.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class ToggleValueHandler extends FixedValueHandler
{
	/**
	 * Value written when the control carries parameter 0.
	 */
	protected int defaultValue;

	public ToggleValueHandler(SpanSink target, int propertyId, int value, int defaultValue)
	{
		super(target, propertyId, value);
		this.defaultValue = defaultValue;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		if (parameter == null || parameter.intValue() != 0)
			target.setCharacterProperty(propertyId, IntProperty.valueOf(_value));
		else
			target.setCharacterProperty(propertyId, IntProperty.valueOf(defaultValue));
	}
}
