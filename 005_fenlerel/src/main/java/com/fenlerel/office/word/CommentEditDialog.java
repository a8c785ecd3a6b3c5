/*
 * Dialog for editing one or more comments in an embedded editor, built on ElementPreviewDialog's
 * content lifecycle. Before each item's content loads, the previous controller is torn down and a
 * fresh EditModeControler is enabled; after loading, the cursor is moved past a leading comment
 * mark. Menu items go first to the focused editor's controller. A delete button appears only when
 * the first item belongs to the document's comments; it removes the current comment and then shows
 * a neighbour or closes the dialog.
 */
package com.fenlerel.office.word;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentModelCore;

import java.util.ArrayList;

public class CommentEditDialog extends ElementPreviewDialog{
    private Button deleteButton;

    public CommentEditDialog(WordEditor wordEditor, ArrayList<DocumentModelCore> items) {
        super(wordEditor, items);
    }

    public CommentEditDialog(WordEditor wordEditor, DocumentModelCore item){
        super(wordEditor, item);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only a focused WordEditorView that has a controller can claim the item; an unhandled or
        // unmatched item falls through to the base dialog.
        View v = getCurrentFocus();
        if (v instanceof WordEditorView) {
            WordEditorActions controler = ((WordEditorView) v).getControler();
            if (controler != null) {
                if (controler.onMenuAction(item.getItemId(),item.isChecked(),"textboxdlg_menu"))
                    return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Only items.get(0) is checked, so the button appears for the whole item list or not at
        // all.
        boolean b = wordEditor.document.getComments().indexOf(items.get(0))>=0;
        if(b){
            deleteButton = new Button(getContext());
            deleteButton.setOnClickListener(this);
            deleteButton.setText(AppResources.StringIds.delete_comment);
            buttonBar.addView(deleteButton);
        }
    }

    @Override
    protected void setupEditor(WordEditorView editor){
        editor.prepareForEditing();
        // enabling text input
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);

    }

    @Override
    protected void beforeContentLoaded(WordEditorView editor){
        // Releases the previous item's controller before the replacement is created, so the old
        // one is destroyed before the editor gets a new one.
        onEditorReleased(editor);
        EditModeControler controler = new EditModeControler(wordEditor, this, editor);
        editor.setControler(controler);
        controler.enable();
    }

    @Override
    protected void onEditorReleased(WordEditorView editor){
        WordEditorActions controler = editor.getControler();
        editorView.attach(null, null);
        if(controler != null){
            editor.setControler(null);
            controler.destroy();
        }
    }

    @Override
    public void onClick(View v){
        if(v == deleteButton){
            wordEditor.getEditorView().documentView.deleteComment(
                    items.get(currentIndex)
            );
            
            // Example: with three items and currentIndex 2, removal leaves size 2, so the index is
            // clamped to 1 and the last remaining item is shown. Deleting the only item closes the
            // dialog instead.
            if(items.size()>1){
                items.remove(currentIndex);
                if(currentIndex >= items.size()){
                    currentIndex = items.size()-1;
                }
                refreshView();
            } else {
                dismiss();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onStop(){
        deleteButton = null;
        super.onStop();
    }

    @Override
    protected void afterContentLoaded(WordEditorView editor){
        DocumentModelCore item = items.get(currentIndex);
        // Example: text starting with one of the two mark characters followed by a space gives
        // offset 2, and a mark with no space after it gives 1. Any other first character leaves
        // offset 0 and the cursor untouched.
        int offset = 0;
        // skip a leading comment mark and the space after it
        if(item.getTextLength()>0 ){
            char c = item.getText(0, 1).charAt(0);
            if(c == '\ue006'||c == '\ue007'){
                offset = 1;
                if(item.getTextLength()>1){
                    if(item.getText(1, 1).charAt(0) ==(char)0x20){
                        offset++;
                    }
                }
            }

        }

        if(offset>0)
            editor.documentView.setCursorPosition(offset);
    }

}
