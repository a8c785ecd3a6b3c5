package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Used for attributes in RTF that take no parameter. Whenever the attribute
 * is present, applies the fixed integer value (IntProperty) to property 300.
 */
public class FixedIntPropertyHandler extends ControlHandlerBase
{
	// The value applied to property 300
	protected int propertyId;

	public FixedIntPropertyHandler(ControlSink target, int propertyId)
	{
		super(target);

		this.propertyId = propertyId;
	}

	/**
	 * The parameter is ignored; the stored field is sent as the value and the id is always 300, so
	 * every instance writes the same property.
	 */
	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		target.applyProperty(300,
									 IntProperty.valueOf(this.propertyId));


	}
}
