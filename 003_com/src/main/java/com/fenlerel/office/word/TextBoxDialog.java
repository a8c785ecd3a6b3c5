/*
 * Shows a dialog for editing one or more text boxes of the document, one page per text box, each
 * in its own embedded editor view. Preparing a page replaces the view's action handler with a new
 * touch controller and destroys the previous one, and when the page is ready the cursor skips a
 * leading marker character. A Delete button appears only when the first text box is already part
 * of the document; it removes the current box from the document and the list, and closes the
 * dialog when none remain. Menu commands go first to the focused editor's handler, then to the
 * base dialog.
 */
package com.fenlerel.office.word;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.ElementRangeSink;

import java.util.ArrayList;

public class TextBoxDialog extends WordPreviewDialog {
    private Button deleteButton;

    public TextBoxDialog(WordEditor editor, ElementRangeSink _document) {
        super(editor, _document);
    }

    public TextBoxDialog(WordEditor editor,
            ArrayList<ElementRangeSink> textboxes) {
        super(editor, textboxes);
    }

    @Override
    protected void setupEditor(WordEditorView editor) {
        // Clears any selection and makes the view focusable so it can take keyboard input.
        editor.endSelection();

        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
    }

    @Override
    protected void prepareEditor(WordEditorView wev) {
        // The previous handler is destroyed first so each view has only one live touch controller.
        releaseEditor(wev);
        WordTouchController2 touchInput = new WordTouchController2(editor,
                this,
                wev);
        wev.setViewListener(touchInput);
        wev.setCallback(touchInput);
        touchInput.enable();
    }

    @Override
    protected void releaseEditor(WordEditorView wev) {
        EditorActionHandler callback = wev.getCallback();
        if (callback != null) {
            wev.setCallback(null);
            callback.destroy();
        }
    }

    @Override
    protected void onEditorReady(WordEditorView wev) {
        ElementRangeSink d = items.get(pageIndex);
        int skipLen = 0;
        

        if (d.getLength() > 0) {
            char c = d.getText(0, 1).charAt(0);
            if (c == '\ue006' || c == '\ue007') {
                if (d.getLength() > 1 && d.getText(1, 1).charAt(0) == ' ')
                    skipLen = 2;
                else
                    skipLen = 1;
            }
        }

        if (skipLen > 0)
            wev.wordView.setCursorPosition(skipLen);
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            // The box is removed from the document before the list, because items.get(pageIndex)
            // must still refer to it.
            editor.getEditorView().wordView.removeTextBox(items.get(pageIndex));

            if (items.size() > 1) {
                items.remove(pageIndex);
                // Deleting the last page moves the index back one, so pageIndex always points at
                // an existing box.
                if (pageIndex >= items.size())
                    pageIndex = items.size() - 1;
                updateView();
            } else {
                dismiss();
            }
        } else
            super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests the soft keyboard when the dialog opens and stretches the window to full width.
        getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
        boolean isCreated = false;
        ElementRangeSink txbx = items.get(0);

        // check whether the textbox is inserted into the document
        if (editor.document.getTextBoxes().getSubDocumentIndex(txbx) >= 0)
            isCreated = true;

        if (isCreated) {
            deleteButton = new Button(getContext());
            deleteButton.setOnClickListener(this);
            deleteButton.setText(AppResources.AppStrings.delete);
            buttonLayout.addView(deleteButton);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        View v = getCurrentFocus();
        if (v instanceof WordEditorView) {
            WordEditorView wev = (WordEditorView) v;
            EditorActionHandler callback = wev.getCallback();
            if (callback != null) {
                // The focused editor's handler gets first refusal, tagged with this dialog's menu
                // source; unhandled items fall through to the base dialog.
                if (callback.handleCommand(item.getItemId(),
                        item.isChecked(),
                        "textboxdlg_menu")) {
                    return true;
                }
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onStop() {
        // Clearing the field makes later clicks compare against null, so only the button created
        // by the next onCreate is matched.
        deleteButton = null;
        super.onStop();
    }

}
