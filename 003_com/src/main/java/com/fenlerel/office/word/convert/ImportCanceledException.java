package com.fenlerel.office.word.convert;

/**
 * The user canceled the import of a document.
 */
public class ImportCanceledException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ImportCanceledException()
	{
		super();
	}
}
