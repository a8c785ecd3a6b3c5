package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.AppResources;

/**
 * Class representing the sheet pick dialog
 *
 */
public class SheetSelectDialog
    implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener
{
    /** Listener of sheet pick events */
    SheetPickListener listener;
    /** Sheet names */
    String[] sheetNames;
    /** The dialog */
    AlertDialog dialog;

    /**
     * The listener is called without a null check. Unlike the chart dialog, an empty workbook
     * still shows an empty dialog.
     */
    public SheetSelectDialog( Context context, org.apache.poi.hssf.usermodel.at workbook,
        SheetPickListener listener )
    {
        this.listener = listener;

        loadSheetNames( workbook );

        AlertDialog.Builder builder=DialogHelper.createDialogBuilder(context);
        builder.setAdapter(new ArrayAdapter<String>(DialogHelper.getDialogContext(context, builder),android.R.layout.select_dialog_item,sheetNames),this);
        builder.setOnCancelListener(this);
        builder.setTitle(AppResources.StringIds.select_sheet_title);
        dialog = builder.create();
        // A tap outside cancels the dialog, which reaches listener.cancel() through onCancel.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the dialog
     */
    public void show()
    {
        dialog.show();
    }

    /**
     * Loads the sheet names from workbook
     *
     * @param workbook the workbook whose sheet names are loaded
     */
    protected void loadSheetNames( org.apache.poi.hssf.usermodel.at workbook )
    {
        // Names are stored in index order and left as returned, with no substitute for null or
        // empty names.
        int sheetCount = workbook.bSy();
        this.sheetNames = new String[sheetCount];
        for ( int i=0; i<sheetCount; i++ )
            sheetNames[i] = workbook.jj( i );
    }

    /**
     * Interface defining the sheet pick event listener methods
     *
     */
    public interface SheetPickListener
    {
        /**
         * Selection callback
         *
         * @param selected the id of selected sheet
         */
        void onSheetPicked( int selected );

        /**
         * Cancel callback
         */
        void cancel();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // List position equals sheet index because the names were loaded in order.
        listener.onSheetPicked( which );
    }

    /** {@inheritDoc} */
    @Override
    public void onCancel( DialogInterface dialog )
    {
        listener.cancel();
    }
}
