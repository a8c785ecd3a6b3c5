/*
 * Cancelling the attached dialog makes the editor's document view stop its search.
 */
package com.fenlerel.office.word;

import android.content.DialogInterface;

/*package*/ class SearchCancelListener implements DialogInterface.OnCancelListener
{
    final WordEditor editor;

    /*package*/ SearchCancelListener(WordEditor editor) 
    {
        this.editor = editor;
    }

    @Override
    public void onCancel(DialogInterface arg0)
    {
        editor.getEditorView().documentView.stopSearch();
    }
}
