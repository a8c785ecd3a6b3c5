/*
 * Ignores the RTF parameter and option and writes the constant given at construction as an integer
 * property under propertyId, so one class serves every keyword with a fixed value.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class FixedValuePropertyWriter extends RtfPropertyWriter
{
	protected int _value;

	public FixedValuePropertyWriter(RtfWriterContext context, int propertyId, int value)
	{
		super(context, propertyId);
		_value = value;
	}

	@Override
	public void write(String param, Long option, RtfDocumentSettings settings)
	{
		context.writeProperty(propertyId,
			IntProperty.create(_value));
	}

}
