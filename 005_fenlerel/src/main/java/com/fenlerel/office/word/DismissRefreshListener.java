/*
 * Forwards every dismissal of the attached dialog to the editor's onDialogDismissed, passing on no
 * details of the dialog.
 */
package com.fenlerel.office.word;

import android.content.DialogInterface;

/*package*/ class DismissRefreshListener implements DialogInterface.OnDismissListener
{
    final WordEditor editor;

    DismissRefreshListener(WordEditor editor) 
    {
        this.editor = editor;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        editor.onDialogDismissed();
    }
}
