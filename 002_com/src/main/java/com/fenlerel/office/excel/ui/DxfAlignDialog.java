/*
 * Shows a dialog for editing the horizontal and vertical alignment of a formatting object, with a
 * live preview. The constructor builds the object the dialog edits from the one passed in. onStart
 * fills the preview and selects each spinner from the stored values, and each spinner change
 * writes the new value into that object and refreshes the preview. The positive button writes both
 * spinners once more and passes the object to an ItemSelectionListener.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.fenlerel.office.AppResources;

public class DxfAlignDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    ItemSelectionListener listener;
    org.apache.poi.hssf.usermodel.f.a dxf;

    public DxfAlignDialog(ItemSelectionListener listener,
            Context ctx, org.apache.poi.hssf.usermodel.f.a dxf)
    {
        super(ctx);
        this.listener = listener;
        this.dxf = new org.apache.poi.hssf.usermodel.f.a(dxf);
    }
            

    protected Spinner getHorizontalSpinner()
    {
        return (Spinner) findViewById(AppResources.IdRes.cell_align_horizontal);
    }
    protected Spinner getVerticalSpinner()
    {
        return (Spinner) findViewById(AppResources.IdRes.cell_align_vertical);
    }
    protected DXFPreviewExcel getPreview()
    {
        return (DXFPreviewExcel) findViewById(AppResources.IdRes.preview);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Context ctx = getContext();
        LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(ctx);
        View view = inflater.inflate(AppResources.LayoutIds.format_dxf_alignment_dialog, null);
        setView(view);
        setTitle(AppResources.StringIds.format_cell_alignment_title);
        setButton(android.app.AlertDialog.BUTTON_POSITIVE, ctx.getString(AppResources.StringIds.ok), this);
        setButton(android.app.AlertDialog.BUTTON_NEGATIVE, ctx.getString(AppResources.StringIds.cancel), this);
        super.onCreate(savedInstanceState);
    }
    private void updatePreview()
    {
        String text = getContext().getString(AppResources.StringIds.conditional_formatting_format_preview);
        DXFPreviewExcel preview = getPreview();
        preview.setText(text);
        preview.setDXF(dxf);
    }
    private void applyHorizontalAlign()
    {
        // Spinner position 0 stores 0, position 1 stores 2 and position 2 stores 1; any other
        // position keeps the default 2.
        int position = 2;
        switch(getHorizontalSpinner().getSelectedItemPosition())
        {
        case 0:
            position = 0;
            break;
        case 1:
            position = 2;
            break;
        case 2:
            position = 1;
            break;
        }
        // The holder is created on first write, so a later read finds it present with its flag
        // set.
        if (dxf.bYB == null)
            dxf.bYB = new org.apache.poi.hssf.usermodel.f.a.a_2();
        dxf.bYB.fxd = position;
        dxf.bYB.fxf = true;
    }
    private void applyVerticalAlign()
    {
        int position = 2;
        switch(getVerticalSpinner().getSelectedItemPosition())
        {
        case 0:
            position = 0;
            break;
        case 1:
            position = 2;
            break;
        case 2:
            position = 1;
            break;
        }
        if (dxf.bYB == null)
            dxf.bYB = new org.apache.poi.hssf.usermodel.f.a.a_2();
        dxf.bYB.fxc = position;
        dxf.bYB.fxe = true;
    }
    private void initHorizontalSpinner()
    {  
        int position = 0;
        // An unset value (holder missing or flag false) is treated as 2, so it selects position 1,
        // the same as a stored 2.
        int hAlign = 2;
        if (dxf.bYB != null && dxf.bYB.fxf)
            hAlign = dxf.bYB.fxd;
        switch (hAlign)
        {
            case 2:
                position = 1;
                break;
                
            case 1:
                position = 2;
                break;
                
            case 0:
            default:
                position = 0;
                break;
        }
        Spinner spinner = getHorizontalSpinner();//Combo to provide horizontal alignment 
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Each selection is written into dxf at once so the preview shows it, but the
                // listener is told only when the positive button is pressed.
                applyHorizontalAlign();
                getPreview().refresh();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
    }
    private void initVerticalSpinner()
    {   
        int position = 0;
        int vAlign = 2;
        if (dxf.bYB != null  && dxf.bYB.fxe)
            vAlign = dxf.bYB.fxc;
        switch (vAlign)
        {
            case 2:
                position = 1;
                break;
                
            case 1:
                position = 2;
                break;
                
            case 0:
            default:
                position = 0;
                break;
        }
        Spinner spinner = getVerticalSpinner();//Combo to provide vertical alignment
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                applyVerticalAlign();
                getPreview().refresh();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });	
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Any throwable during setup is caught and ignored, so the dialog stays open with whatever
        // preview and spinner state was reached before the error.
        try {
            updatePreview();
            initHorizontalSpinner();
            initVerticalSpinner();
        } catch (Throwable e) {}
    }
    private void applyChanges()
    {
        // Both values are written again here so that the result has both flags set even if neither
        // spinner was changed.
        applyHorizontalAlign();
        applyVerticalAlign();
        listener.onItemSelected2(dxf);
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == AlertDialog.BUTTON_POSITIVE)
        {
            // Errors from applying or from the listener are ignored, and the dialog still closes.
            try { applyChanges(); } catch (Throwable e) {}
        }
    }

}
