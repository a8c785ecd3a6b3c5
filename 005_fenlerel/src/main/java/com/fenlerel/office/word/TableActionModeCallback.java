/*
 * Drives the action mode shown while a table is being edited, using a custom view of buttons
 * instead of menu items. getCustomView inflates that view, routes every button to onClick, and
 * sets the undo and redo buttons' enabled state. onClick passes each button to the editor, its
 * controller or its document view, then refreshes undo and redo from the editor's undo manager.
 * When the mode is destroyed the editor leaves table editing, the controller is told editing is
 * done, and the editor reference is cleared, so later clicks are ignored.
 */
package com.fenlerel.office.word;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.R;

public class TableActionModeCallback implements View.OnClickListener, ActionMode.Callback
{
    /**
     * Cleared in onDestroyActionMode; the null checks in onClick and updateUndoRedoButtons depend
     * on this.
     */
    private WordEditor editor;

    private ImageButton undoButton;
    private ImageButton redoButton;

    public TableActionModeCallback(WordEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returning true lets the action mode be created even though no menu items are added.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the action mode that the menu was not changed.
        return false;
    }

    /**
     * Must be called before updateUndoRedoButtons is used from elsewhere, since it is what assigns
     * the two button fields.
     */
    public View getCustomView()
    {
        LayoutInflater inflater = editor.getHostActivity().getLayoutInflater();
        // Inflated with no parent, so the match-parent layout params are set by hand below.
        View customView = inflater.inflate(R.layout.table_edit_action_mode, null, false);
        customView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        undoButton = (ImageButton) customView.findViewById(R.id.table_actionmode_undo_btn);
        undoButton.setOnClickListener(this);

        redoButton = (ImageButton) customView.findViewById(R.id.table_actionmode_redo_btn);
        redoButton.setOnClickListener(this);

        customView.findViewById(R.id.table_style_btn).setOnClickListener(this);
        customView.findViewById(R.id.inser_above_btn).setOnClickListener(this);
        customView.findViewById(R.id.inser_below_btn).setOnClickListener(this);
        customView.findViewById(R.id.inser_left_btn).setOnClickListener(this);
        customView.findViewById(R.id.inser_right_btn).setOnClickListener(this);
        customView.findViewById(R.id.delete_cell_btn).setOnClickListener(this);
        customView.findViewById(R.id.delete_column_btn).setOnClickListener(this);
        customView.findViewById(R.id.delete_row_btn).setOnClickListener(this);
        customView.findViewById(R.id.delete_table_btn).setOnClickListener(this);

        this.updateUndoRedoButtons();

        return customView;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // Every action goes through the custom view's buttons, so menu items are never handled
        // here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Table edit mode is left before the controller's onEditDone runs.
        editor.getEditorView().exitTableEditMode();
        WordEditorActions controler = editor.getEditorView().getControler();
        if (controler != null)
        {
            controler.onEditDone();
        }
        editor = null;
    }

    @Override
    public void onClick(View v_)
    {
        if (editor != null)
        {
            // The button decides the table operation; the delete buttons map to arguments row 0,
            // column 1, cell 2 and table 3.
            final int v = v_.getId();
            if (v == R.id.table_actionmode_undo_btn)
            {
                editor.getEditorView().getControler().undo();
            } else if (v == R.id.table_actionmode_redo_btn)
            {
                editor.getEditorView().getControler().redo();
            } else if (v == R.id.table_style_btn)
            {
                editor.showTableStyleDialog();
            } else if (v == R.id.inser_above_btn)
            {
                editor.getEditorView().documentView.insertRow(true);
            } else if (v == R.id.inser_below_btn)
            {
                editor.getEditorView().documentView.insertRow(false);
            } else if (v == R.id.inser_left_btn)
            {
                editor.getEditorView().documentView.insertColumn(true);
            } else if (v == R.id.inser_right_btn)
            {
                editor.getEditorView().documentView.insertColumn(false);
            } else if (v == R.id.delete_row_btn)
            {
                editor.getEditorView().documentView.deleteTablePart(0);
            } else if (v == R.id.delete_column_btn)
            {
                editor.getEditorView().documentView.deleteTablePart(1);
            }
            else if (v == R.id.delete_cell_btn)
            {
                editor.getEditorView().documentView.deleteTablePart(2);
            }else if (v == R.id.delete_table_btn)
            {
                editor.getEditorView().documentView.deleteTablePart(3);
            }

            // Done after every button, because any of these edits can change what can be undone or
            // redone.
            this.updateUndoRedoButtons();
        }
    }

    /**
     * Does nothing once the mode has been destroyed; otherwise mirrors canUndo and canRedo onto
     * the two buttons.
     */
    public void updateUndoRedoButtons()
    {
        if (editor != null)
        {
            undoButton.setEnabled(editor.undoManager.canUndo());
            redoButton.setEnabled(editor.undoManager.canRedo());
        }
    }
}
