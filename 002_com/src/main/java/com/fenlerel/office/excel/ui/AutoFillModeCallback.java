/*
 * Drives the action-bar mode that is shown while auto-fill is active. When the mode is created, it
 * inflates a bar holding a type spinner, preselects the controller's current fill type and listens
 * to that spinner. Picking a different entry sets the new type on the auto-fill object inside the
 * controller's command and then calls the controller's onStart. When the mode is destroyed, it
 * clears the controller's actionMode, turns the viewer's table out of auto-fill mode and drops its
 * own controller reference.
 */
package com.fenlerel.office.excel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.AutoFill;
import com.fenlerel.office.excel.tableView.AutoFillController;
import com.fenlerel.office.exceptions.ExceptionReporter;

public class AutoFillModeCallback implements AdapterView.OnItemSelectedListener, ActionMode.Callback {
    private AutoFillController tableView;

    public AutoFillModeCallback(AutoFillController controller) {
        tableView = controller;
    }

    /**
     * Returning false cancels the mode. This happens when there is no controller or no viewer, or
     * when building the bar throws; in the throw case the error is reported through the viewer if
     * one exists.
     */
    public boolean onCreateActionMode(ActionMode autoFillActionMode, Menu menu) {
        if (tableView == null) {
            return false;
        }
        try {
            ExcelViewer excelViewer = tableView.getViewer();
            if (excelViewer == null) {
                return false;
            }
            View inflate = LayoutInflater.from(excelViewer.context).inflate(AppResources.layout.excel_auto_fill_bar, null);
            Spinner spinner = (Spinner) inflate.findViewById(AppResources.id.excel_auto_fill_type_spinner);
            // The stored fill type is used directly as the spinner position, so the spinner
            // entries must follow the type values in order.
            spinner.setSelection(tableView.autoFillCommand._autoFill._type);
            spinner.setOnItemSelectedListener(this);
            autoFillActionMode.setCustomView(inflate);
            return true;
        } catch (Throwable th) {
            ExcelViewer excelViewer2 = tableView.getViewer();
            if (excelViewer2 != null) {
                ExceptionReporter.reportException(excelViewer2, th);
            }
            return false;
        }
    }

    public boolean onPrepareActionMode(ActionMode autoFillActionMode, Menu menu) {
        return false;
    }

    public boolean onActionItemClicked(ActionMode autoFillActionMode, MenuItem menuItem) {
        return false;
    }

    public void onDestroyActionMode(ActionMode autoFillActionMode) {
        if (this.tableView != null) {
            ExcelViewer excelViewer;
            try {
                excelViewer = this.tableView.getViewer();
                if (excelViewer != null) {
                    // The controller's actionMode is cleared before auto-fill mode is switched
                    // off. With no viewer, only this callback's controller reference is dropped.
                    this.tableView.actionMode = null;
                    excelViewer.getTableView().setAutoFillMode(false);
                }
                this.tableView = null;
            } catch (Throwable th) {
            }
        }
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        try {
            AutoFill autoFill = this.tableView.autoFillCommand._autoFill;
            // Only a real change of type restarts the controller, so a selection report for the
            // type already in use does nothing.
            if (i != autoFill._type) {
                autoFill.setType(i);
                this.tableView.onStart();
            }
        } catch (Throwable th) {
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
