/*
 * Clears the editor's dialogShown flag whenever the attached dialog is dismissed, whether by a
 * button or by cancelling.
 */
package com.fenlerel.office.word;

import android.content.DialogInterface;

/*package*/ class DismissFlagResetListener implements DialogInterface.OnDismissListener
{
    final WordEditor editor;
    
    /*package*/ DismissFlagResetListener(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        editor.dialogShown = false;
    }
}
