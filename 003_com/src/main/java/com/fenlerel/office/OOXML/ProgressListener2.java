package com.fenlerel.office.OOXML;

/**
 * Told how far the parse of a part has come (bytes read of the total) and, at each element, given
 * the chance to stop it by throwing OOXMLCanceledException.
 */
public interface ProgressListener2
{
	void onProgress(long done, long total);

	default void onElementStarted() throws OOXMLCanceledException
	{
		checkCanceled();
	}

	default void checkCanceled() throws OOXMLCanceledException
	{
	}
}
