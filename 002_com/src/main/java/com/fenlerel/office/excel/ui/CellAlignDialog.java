/*
 * Shows a dialog for editing the alignment, indent, wrap and merge settings of a cell style
 * object, and reports the result to a BorderChangeListener. The constructor sets several flags on
 * the style and records the merge state. onCreate inflates the layout, onStart loads the style's
 * current values into the controls, and the positive button writes the controls back into the
 * style and calls the listener. Controls are looked up by id on each access, so the getters work
 * only after onCreate has installed the view.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;
import com.fenlerel.widgets.NumberPicker;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.k;

public class CellAlignDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    View alignView;
    k cellStyle;
    BorderChangeListener listener;
    /**
     * Merge state as a three-state checkbox value: 0 when merging is not offered, 1 when offered
     * but the cells are not merged, 2 when they are already merged.
     */
    int mergeMode;
    
    public CellAlignDialog(BorderChangeListener listener, Context context, k cellStyle, boolean enableMergeCell, boolean currentMergeCell)
    {
        super(context);
        this.listener = listener;
        this.cellStyle = cellStyle;
        // These six setters change the shared style object before the user confirms, so Cancel
        // does not undo them.
        this.cellStyle.iC(false);
        this.cellStyle.iD(false);
        this.cellStyle.iz(false);
        this.cellStyle.iy(false);
        this.cellStyle.iA(false);
        this.cellStyle.iB(true);
        
        if (enableMergeCell)
        {
            if (currentMergeCell)
                mergeMode = 2;
            else
                mergeMode = 1;
        }
        else
            mergeMode = 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Context ctx = getContext();
        LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(ctx);
        alignView = inflater.inflate(AppResources.LayoutIds.format_align_dialog, null);
        // The view and buttons are set before super.onCreate because AlertDialog builds its layout
        // from them there.
        setView(alignView);
        setTitle(AppResources.StringIds.format_cell_alignment_title);
        setButton(android.app.AlertDialog.BUTTON_POSITIVE, ctx.getString(AppResources.StringIds.ok), this);
        setButton(android.app.AlertDialog.BUTTON_NEGATIVE, ctx.getString(AppResources.StringIds.cancel), this);
        
        super.onCreate(savedInstanceState);
        
        NumberPicker indentPicker = getIndentPicker();
        indentPicker.setFormatter(NumberPicker.NUMBER_FORMATTER);
        indentPicker.setRange(0, 250);
    }
    
    @Override
    protected void onStart()
    {
        // Runs each time the dialog is shown, so the controls are refreshed from the style on
        // every show.
        populateFromStyle();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button writes back; any other button closes the dialog without calling
        // the listener.
        if (which == AlertDialog.BUTTON_POSITIVE)
            applyToStyle();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        alignView = null;
    }
    
    public void populateFromStyle()
    {        
        //Horizontal alignment
        int value = ao.n(cellStyle);
        int position;
        // The style values 1, 2 and 3 keep their spinner positions, 5 maps to position 4, and any
        // other value (including 0 and 4) falls back to position 0; applyToStyle reverses this.
        switch (value)
        {
            case 1:
                position = 1;
                break;
            case 2:
                position = 2;
                break;
            case 3:
                position = 3;
                break;
            case 5:
                position = 4;
                break;
            default:
                position = 0;
                break;
        }
        getHorizontalSpinner().setSelection(position);
        
        //Vertical alignment
        value = ao.p(cellStyle);
        switch (value)
        {
            case 0:
                position = 0;
                break;
            case 1:
                position = 1;
                break;
            case 2:
                position = 2;
                break;
            default:
                position = 0;
                break;
        }
        getVerticalSpinner().setSelection(position);
        
        value = ao.r(cellStyle);
        NumberPicker indentPicker = getIndentPicker();
        // The value is set while the range is still 0–250 from onCreate, and only then narrowed to
        // 0–15.
        indentPicker.setCurrent(value);
        indentPicker.setRange(0, 15);
        
        // The wrap box gets only states 0 or 1 here; state 2 is used only by the merge box.
        if (ao.o(cellStyle))
            getWrapTextBox().setState(1);
        else
            getWrapTextBox().setState(0);
        
        getWrapTextBox().invalidate();
        getMergeCellsBox().setState(mergeMode);
        getMergeCellsBox().invalidate();
    }
    
    private void applyToStyle()
    {
        int position = getHorizontalSpinner().getSelectedItemPosition();
        // Inverse of the mapping in populateFromStyle: position 4 writes 5, for example, and an
        // out-of-range position leaves the value unchanged.
        switch (position)
        {
            case 0:
                cellStyle.bt((short)0);
                break;
            case 1:
                cellStyle.bt((short)1);
                break;
            case 2:
                cellStyle.bt((short)2);
                break;
            case 3:
                cellStyle.bt((short)3);
                break;
            case 4:
                cellStyle.bt((short)5);
                break;
            default:
                break;
        }
        
        position = getVerticalSpinner().getSelectedItemPosition();
        switch (position)
        {
            case 0:
                cellStyle.bu((short)0);
                break;
            case 1:
                cellStyle.bu((short)1);
                break;
            case 2:
                cellStyle.bu((short)2);
                break;
        }
        
        cellStyle.ds((short)getIndentPicker().getCurrent());
        cellStyle.aS(getWrapTextBox().getState() == 1);
        cellStyle.iB(true);
        // A merge change is reported only if the box state differs from the initial mergeMode; for
        // example, merged cells (2) unticked to 0 send merge=false, while an unchanged box sends
        // only the style.
        if (mergeMode != getMergeCellsBox().getState())
            listener.onStyleAndMergeChanged(cellStyle, getMergeCellsBox().getState() == 1);
        else
            listener.onStyleChanged(cellStyle);
    }

    protected Spinner getHorizontalSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.cell_align_hor);
    }

    protected Spinner getVerticalSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.cell_align_vert);
    }

    protected ThreeStateCheckBox getWrapTextBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.cell_align_wraptext);
    }
    
    protected NumberPicker getIndentPicker()
    {
        return (NumberPicker)findViewById(AppResources.IdRes.cell_align_indent);
    }
    
    protected ThreeStateCheckBox getMergeCellsBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.cell_align_mergecells);
    }
}
