package com.fenlerel.office.word.convert.rtf;

/**
 * The RTF stream uses a feature the importer does not read.
 */
public class UnsupportedRTFFormat extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedRTFFormat()
	{
		super();
	}
}
