/*
 * Callbacks for a long document task: start, finish, cancel, progress start and end, error reports
 * and a status text.
 */
package com.fenlerel.office.word.documentModel;

public interface DocumentModelListener
{
	void reportError(Throwable t);

	void onStart();

	void onFinish();

    void onCancel();
	
	String getStatusText();
	
    void onProgressStart(int totalPositions);

    void onProgressEnd(int pos);
}
