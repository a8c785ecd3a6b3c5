/*
 * Passes the option, narrowed to int, to the context as the row band index; a keyword without an
 * option writes nothing.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;

public class RowBandIndexWriter extends RtfLongWriter
{
	public RowBandIndexWriter(RtfWriterContext context)
	{
		super(context);
	}

	@Override
	public void write(String param, Long op, RtfDocumentSettings settings)
	{
		if (op != null)
			context.writeRowBandIndex(op.intValue());
	}

}
