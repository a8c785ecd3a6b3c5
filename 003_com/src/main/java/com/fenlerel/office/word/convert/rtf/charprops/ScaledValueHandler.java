/*
 * Writes the parameter times a fixed multiplier to the POSITION character property, so one class
 * serves both the dn and up controls.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class ScaledValueHandler extends IntValueHandler
{
	protected int multiplier;

	public ScaledValueHandler(SpanSink target, int multiplier)
	{
		super(target, SpanProperties.POSITION);
		this.multiplier = multiplier;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		if (parameter != null)
		{
			// The product is taken in long and then cast to int, so "dn6" with multiplier -1
			// stores -6.
			target.setCharacterProperty(propertyId, 
					IntProperty.valueOf((int)(parameter.longValue() * multiplier)));
		}
	}
}
