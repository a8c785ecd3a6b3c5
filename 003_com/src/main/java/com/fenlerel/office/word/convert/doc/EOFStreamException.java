package com.fenlerel.office.word.convert.doc;

import java.io.IOException;

/**
 * A read went past the end of a stream of the Word file.
 */
public class EOFStreamException extends IOException
{
	private static final long serialVersionUID = 1L;

	public EOFStreamException()
	{
		super();
	}
}
