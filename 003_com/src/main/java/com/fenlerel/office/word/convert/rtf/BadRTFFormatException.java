package com.fenlerel.office.word.convert.rtf;

/**
 * The RTF stream does not have the structure the format requires.
 */
public class BadRTFFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BadRTFFormatException()
	{
		super();
	}
}
