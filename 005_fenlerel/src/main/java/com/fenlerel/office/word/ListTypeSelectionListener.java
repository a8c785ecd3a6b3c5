/*
 * Applies the chosen list numbering type to the editor view, then tells the editor that its
 * formatting has changed.
 */
package com.fenlerel.office.word;

/*package*/ class ListTypeSelectionListener implements ListTypeDialog.ListTypeListener
{
    final WordEditor editor;

    ListTypeSelectionListener(WordEditor editor) 
    {
        this.editor = editor;
    }

    @Override
    public void onListTypeSelected(int numType)
    {
        editor.getEditorView().applyListFormat(numType);
        editor.onFormatChanged();
    }
}
