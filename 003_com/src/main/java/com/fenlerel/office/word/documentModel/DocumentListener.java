package com.fenlerel.office.word.documentModel;

/**
 * Told by the document model before and after each change (an undo group, an undo or a redo).
 */
public interface DocumentListener
{
    void onBeforeChange();

    void onAfterChange();
}
