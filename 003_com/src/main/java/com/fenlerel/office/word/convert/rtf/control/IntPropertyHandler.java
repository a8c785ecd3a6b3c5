package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Used for integer attribute in RTF. Applies the IntProperty built from the
 * control's parameter.
 */
public class IntPropertyHandler extends ControlHandlerBase
{
	private int propertyId;

	public IntPropertyHandler(ControlSink target, int propertyId)
	{
		super(target);
		this.propertyId = propertyId;
	}

	/**
	 * Expects the control to carry a parameter, which is narrowed with intValue() and applied
	 * under the id given at construction.
	 */
	@Override
	public void handle(String name, Long parameter, DecoderState state)
	{
		target.applyProperty(this.propertyId,
									 IntProperty.valueOf(parameter.intValue()));


	}
}
