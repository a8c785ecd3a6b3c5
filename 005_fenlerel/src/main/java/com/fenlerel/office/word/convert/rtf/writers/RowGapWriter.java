/*
 * Passes the option, narrowed to int, to the context as the row gap; a keyword without an option
 * writes nothing.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;

public class RowGapWriter extends RtfLongWriter
{

	public RowGapWriter(RtfWriterContext context)
	{
		super(context);
	}

	@Override
	public void write(String param, Long op, RtfDocumentSettings settings)
	{
		if (op != null)
			context.writeRowGap(op.intValue());
	}

}
