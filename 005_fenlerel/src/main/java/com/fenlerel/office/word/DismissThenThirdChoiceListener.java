/*
 * Dismisses the activity's managed dialog with id 1 when the view is clicked, then calls the
 * editor's third-choice handler.
 */
package com.fenlerel.office.word;

import android.view.View;

/*package*/ class DismissThenThirdChoiceListener implements View.OnClickListener
{
    final WordEditor editor;

    DismissThenThirdChoiceListener(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(View view)
    {
        editor.getActivity().dismissDialog(1);
        editor.handleThirdDialogChoice();
    }
}
