/*
 * On cancel, marks the editor's misspelling replacement as cancelled, then asks the editor view's
 * spell-check controller to cancel the replacement. When there is no controller, only the state is
 * set.
 */
package com.fenlerel.office.word;

import android.content.DialogInterface;

/*package*/ class ReplaceCancelListener implements DialogInterface.OnCancelListener
{
    final WordEditor editor;

    @SuppressWarnings("unused")
    /*package*/ ReplaceCancelListener(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        editor.replaceMisspelledState = WordEditor.ReplaceMisspelledState.REPLACE_CANCELED;
        WordEditor.SpellCheckController spellCheck = editor.getEditorView().getWordSpellCheck();
        if (spellCheck != null)
            spellCheck.cancelReplace();
    }
}
