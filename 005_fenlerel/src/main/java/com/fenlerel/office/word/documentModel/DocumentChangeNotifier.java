/*
 * Callbacks for document edits: batch boundaries, section indices and text positions shifted by a
 * difference, and position ranges that changed or were removed.
 */
package com.fenlerel.office.word.documentModel;

public interface DocumentChangeNotifier
{
	void beginBatch();

	void endBatch();

    void flushBatch();
    
    void onSectionsShifted(int sectStartIndex, int diff); 
    
    void onTextShifted(int pos, int diff);
	
	void onRangeChanged(int startPos, int endPos);
	
	void onRangeRemoved(int startPos, int endPos);
}
