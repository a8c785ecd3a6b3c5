/*
 * Builds a list dialog of the charts of one sheet source and passes the picked position, or a
 * cancel, to a ChartPickListener. Names are loaded before the adapter is built. When the list is
 * empty, show displays a long toast in place of the dialog.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.AppResources;

/**
 * Class representing the chart pick dialog
 */
public class ChartSelectDialog
    implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener
{
    /** Listener of chart pick events */
    ChartPickListener listener;
    /** Chart names */
    String[] chartNames;
    /** The dialog */
    AlertDialog dialog;
    /**
     * Kept for the toast that show displays when there is nothing to list.
     */
    protected Context context;
    protected boolean noCharts;

    public ChartSelectDialog( Context context,org.apache.poi.hssf.usermodel.am sheetData ,ChartPickListener listener)
    {
        this.listener = listener;
        // Must run before the adapter is created, because the adapter is built on chartNames.
        loadChartNames(sheetData);
        // Overwritten below when the adapter has no items, which happens when the chart count is
        // 0.
        noCharts = false;
        this.context = context;

        AlertDialog.Builder builder=DialogHelper.createDialogBuilder(context);
        ArrayAdapter<String>adapter=new ArrayAdapter<String>(DialogHelper.getDialogContext(context, builder),android.R.layout.select_dialog_item,chartNames);
        if(adapter.getCount()<=0){
            noCharts=true;
        }
        builder.setAdapter(adapter, this);
        
        builder.setOnCancelListener(this);
        builder.setTitle(AppResources.StringIds.SelectChart_DialogTitle);
        dialog = builder.create();
        // A tap outside the dialog cancels it, which reaches listener.cancel through onCancel.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the dialog
     */
    public void show()
    {
        if(noCharts){
            String noChartStr=context.getText(AppResources.StringIds.noChartStr).toString();
            if(noChartStr!=null){
                Toast toast = Toast.makeText(context, noChartStr, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 20);
                toast.setText(noChartStr);
                toast.show();
            }
        }
        else{
            dialog.show();
        }
    }

    /**
     * Loads chart names from workbook
     *
     * @param chartData source of the chart count and chart names
     */
    protected void loadChartNames( org.apache.poi.hssf.usermodel.am chartData )
    {
        // The count from bSa sizes the array, and ji(i) supplies each name.
        int chartCount = chartData.bSa();
        this.chartNames = new String[chartCount];
        for ( int i=0; i<chartCount; i++ ){
            chartNames[i] = chartData.ji(i);
            // Missing or empty names get a 1-based fallback: index 0 becomes "Chart 1" and index 4
            // becomes "Chart 5".
            if ( chartNames[i] == null || chartNames[i].length() == 0 )
                chartNames[i] = "Chart " + Integer.toString( i + 1 );
        }
    }

    /**
     * Interface defining the chart pick event listener methods
     */
    public interface ChartPickListener
    {
        /**
         * Selection callback
         *
         * @param selected the index of the selected chart
         */
        void onChartPicked( int selected );

        /**
         * Cancel callback
         */
        void cancel();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // which is the list position, equal to the index into chartNames.
        listener.onChartPicked( which );
    }

    /** {@inheritDoc} */
    @Override
    public void onCancel( DialogInterface dialog )
    {
        listener.cancel();
    }
}
