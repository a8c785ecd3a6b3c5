/*
 * Forwards the keyword's numeric option to the context as an int value; intValue keeps only the
 * low 32 bits of the long.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;

public class IntValueWriter extends RtfLongWriter
{

	public IntValueWriter(RtfWriterContext context)
	{
		super(context);
	}

	@Override
	public void write(String param, Long op, RtfDocumentSettings settings)
	{
		// A missing parameter counts as 0
		if (op == null)
			context.writeIntValue(0);
		else
			context.writeIntValue(op.intValue());
	}

}
