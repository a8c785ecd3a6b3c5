/*
 * Takes the name entered in the add-bookmark dialog and has the editor's document view insert a
 * bookmark with it.
 */
package com.fenlerel.office.word;

/*package*/ class BookmarkNameSetter implements AddBookmarkDialog.BookmarkNameListener
{
    final WordEditor editor;

    BookmarkNameSetter(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onNameEntered(String newName)
    {
        editor.getEditorView().documentView.insertBookmark(newName);
    }
}
