/*
 * Writes a value fixed at construction to the property and ignores the control's parameter
 * entirely.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Handles controls which have no parameter.
 *
 */
public class FixedValueHandler extends IntValueHandler
{
	/**
	 * Written on every call; ToggleValueHandler reuses it as its "on" value.
	 */
	protected int _value;

	public FixedValueHandler(SpanSink target, int propertyId, int value)
	{
		super(target, propertyId);

		_value = value;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		target.setCharacterProperty(propertyId, IntProperty.valueOf(_value));
	}

}
