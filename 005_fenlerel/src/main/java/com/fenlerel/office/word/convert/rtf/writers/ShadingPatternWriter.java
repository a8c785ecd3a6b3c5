/*
 * Turns the option into a lookup-table value and writes it as property 1016; a missing option or
 * one outside 0..10000 is ignored. Integer division maps 2600 to index 10 and 10000 to index 40.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfLookupTables;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class ShadingPatternWriter extends RtfLongWriter
{
	public ShadingPatternWriter(RtfWriterContext context)
	{
		super(context);
	}

	@Override
	public void write(String param, Long op, RtfDocumentSettings settings)
	{
		if (op != null)
		{
			int value = op.intValue();
			// Values 0..10000 select a table entry in steps of 250
			if (value >= 0 && value <= 10000)
				context.writeProperty(1016, IntProperty.create(RtfLookupTables.valueTable[value / 250]));
		}
	}
}
