/*
 * Ignores its arguments and tells the context to reset, whatever parameter or option the keyword
 * carries.
 */
package com.fenlerel.office.word.convert.rtf.writers;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;

public class ResetWriter extends RtfLongWriter
{
	public ResetWriter(RtfWriterContext context)
	{
		super(context);
	}

	@Override
	public void write(String param, Long option, RtfDocumentSettings settings)
	{
		context.writeReset();
	}

}
