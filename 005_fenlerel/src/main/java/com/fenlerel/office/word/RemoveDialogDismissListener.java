/*
 * When the attached dialog closes, removes the activity's managed dialog with id 4, so the next
 * request for it builds a new one.
 */
package com.fenlerel.office.word;

import android.content.DialogInterface;

/*package*/ class RemoveDialogDismissListener implements DialogInterface.OnDismissListener
{
    final WordEditor editor;
    
    /*package*/ RemoveDialogDismissListener(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        editor.getActivity().removeDialog(4);
    }
}
