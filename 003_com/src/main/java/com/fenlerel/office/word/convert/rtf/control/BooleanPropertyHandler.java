package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;

/**
 * Used for attributes in RTF that can be on (no parameter) or off (parameter 0).
 * Applies a boolean value(BooleanProperty) to the property with the given id.
 */
public class BooleanPropertyHandler extends ControlHandlerBase
{
	/**
	 * The id of the property
	 */
	private int propertyId;

	public BooleanPropertyHandler(ControlSink target, int propertyId)
	{
		super(target);

		this.propertyId = propertyId;
	}

	/**
	 * Only an explicit parameter of 0 turns the property off; a missing parameter or any other
	 * value, negatives included, turns it on.
	 */
	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		// The control is set only if it is missing parameter or if the parameter
		// value is different than 0
		if (parameter == null || parameter.intValue() != 0)
			target.applyProperty(this.propertyId, BooleanProperty.trueValue);
		else
		// The property is reset otherwise
			target.applyProperty(this.propertyId, BooleanProperty.falseValue);
	}
}
