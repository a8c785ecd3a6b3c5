package com.fenlerel.office;

/**
 * The outcome of saving a document to its place, local or in an account.
 */
public interface ExportCallback
{
	/**
	 * @param outputPath the uri the document was saved under
	 */
	void onExported(String outputPath);

	void onError(Throwable e);

	void onCancelled();
}
