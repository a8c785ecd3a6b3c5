/*
 * Rebuilds the editor's document view and UI. If a saved view state exists, it then reapplies that
 * state's page or document mode and its zoom, switching the mode before setting the zoom.
 */
package com.fenlerel.office.word;

class ZoomRestoreRunnable implements Runnable
{
    final WordEditor editor;

    ZoomRestoreRunnable(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void run()
    {
        editor.initDocumentView();
        editor.updateUI();
        if (editor.viewState != null)
        {
            if (editor.viewState._inPageView)
                editor.getEditorView().switchToPageView();
            else
                editor.getEditorView().switchToDocumentView();
            editor.getEditorView().setZoom(editor.viewState._zoom);
        }
    }
}
