/*
 * Shows one printer, received serialized in the intent under the Printer class name, with
 * formatted labels for location, model, status, job count and page count. Once PrinterService
 * fetches them, it also lists the printer's print jobs. Tapping a job opens a PrintJobDialog. A
 * long press offers one item that asks the service to cancel the job, and the job leaves the list
 * only when the callback reports success. The delete button removes the printer after confirmation
 * and finishes with result 10, the code the printers list uses to reload; the settings button
 * opens PrintSettingsActivity.
 */
package com.fenlerel.gcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.gcp.PrinterService;
import com.fenlerel.gcp.tasks.JobCancelCallbacks;
import com.fenlerel.gcp.tasks.JobListCallbacks;
import com.fenlerel.gcp.model.impl.PrintJob;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.AppResources;

import java.util.List;

public class PrinterDetailsActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener,
                                                                AdapterView.OnItemClickListener,
                                                                JobCancelCallbacks.Listener, JobListCallbacks.Listener
{
    // --------------------------------------------------------------------------------------------

    private static class PrintJobAdapter extends ArrayAdapter<PrintJob>
    {
        /**
         * The base getView supplies or recycles the row, and getView then fills its icon, name,
         * location and state text from the job.
         */
        public PrintJobAdapter(Context context, List<PrintJob> jobs)
        {
            super(context, AppResources.AppLayouts.print_job_list_item, AppResources.AppViewIds.job_name, jobs);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            PrintJob job = getItem(position);

            // set icon
            ImageView icon = (ImageView) row.findViewById(AppResources.AppViewIds.icon);
            icon.setImageResource(job.getIconRes());

            // set title
            TextView title = (TextView) row.findViewById(AppResources.AppViewIds.job_name);
            title.setText(job.getDisplayName());

            // set location
            TextView details = (TextView) row.findViewById(AppResources.AppViewIds.location);
            details.setText(job.getLocation());

            // set state
            TextView state = (TextView) row.findViewById(AppResources.AppViewIds.job_state);
            state.setText(job.getState());

            return row;
        }
    }

    // --------------------------------------------------------------------------------------------

    private Printer printer;
    /**
     * Job under the last tap or long press, set by selectJob.
     */
    private PrintJob selectedJob;
    /**
     * Taken from selectedJob when the cancel request is sent, so the asynchronous result removes
     * that job even if another row was selected meanwhile.
     */
    private PrintJob cancelledJob;
    private ListView jobList;
    /**
     * Kept so onDestroy can dismiss a job dialog that is still showing when the activity goes
     * away.
     */
    private Dialog jobDialog;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Any exception while building the menu leaves it empty instead of propagating.
        try
        {
            buildContextMenu(menu, v, menuInfo);
        }
        catch (Throwable t)
        {
            menu.clear();
            menu.clearHeader();
        }
    }

    private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // ContextMenu.FIRST is the only item id, handled in onContextItemSelected as a job cancel.
        if (selectJob(info.position))
            menu.add(Menu.NONE, ContextMenu.FIRST, Menu.NONE, AppResources.AppStrings.delete_action);
    }

    /**
     * Returns false and leaves selectedJob unchanged when the row's item is not a PrintJob.
     */
    private boolean selectJob(int position)
    {
        Object item = getJobAdapter().getItem(position);
        if (item instanceof PrintJob)
        {
            selectedJob = (PrintJob) item;
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.AppLayouts.printer_details_activity);

        Intent intent = getIntent();
        // The printer PrintersActivity put in the intent; its id and account id drive every
        // service call here.
        printer = (Printer) intent.getSerializableExtra(Printer.class.getName());

        ((TextView) findViewById(AppResources.AppViewIds.title)).setText(printer.getDisplayName());

        setLabel((TextView) findViewById(AppResources.AppViewIds.location), AppResources.AppStrings.printer_location_format, printer.getLocation());
        setLabel((TextView) findViewById(AppResources.AppViewIds.model), AppResources.AppStrings.printer_model_format, printer.getModel());
        setLabel((TextView) findViewById(AppResources.AppViewIds.status), AppResources.AppStrings.printer_status_format, printer.getConnectionStatus());

        setLabel((TextView) findViewById(AppResources.AppViewIds.job_count), AppResources.AppStrings.printer_job_count_format, String.valueOf(printer.getJobCount()));
        setLabel((TextView) findViewById(AppResources.AppViewIds.page_count), AppResources.AppStrings.printer_page_count_format, String.valueOf(printer.getPageCount()));

        Button b;
        b = (Button) findViewById(AppResources.AppViewIds.printer_settings_button);
        b.setOnClickListener(this);
        b = (Button) findViewById(AppResources.AppViewIds.printer_delete_button);
        b.setOnClickListener(this);

        jobList = (ListView) findViewById(android.R.id.list);
        jobList.setEmptyView(findViewById(android.R.id.empty));
        jobList.setOnItemClickListener(this);
        jobList.setOnCreateContextMenuListener(this);

        loadJobs();
    }

    @Override
    protected void onDestroy()
    {
        if (jobDialog != null)
        {
            jobDialog.dismiss();
            jobDialog = null;
        }

        super.onDestroy();
    }

    /**
     * The resource string is a format whose one placeholder receives value; for example a format
     * "Jobs: %s" with the count 3 gives "Jobs: 3".
     */
    private void setLabel(TextView view, int prompt, String value)
    {
        view.setText(String.format(getString(prompt), value));
    }

    private void loadJobs()
    {
        // The fetch is asynchronous; the list stays on its empty view until onJobsLoaded sets the
        // adapter.
        PrinterService.fetchJobs(this, printer.getAccountId(), printer.getId(), this);
    }

    @Override
    public void onJobsLoaded(List<PrintJob> jobs)
    {
        setJobs(jobs);
    }

    private void setJobs(List<PrintJob> jobs)
    {
        PrintJobAdapter adapter = new PrintJobAdapter(this, jobs);
        jobList.setAdapter(adapter);
    }

    /**
     * No header or footer is added to this list, so its adapter is the PrintJobAdapter itself, or
     * null before the jobs arrive.
     */
    private ArrayAdapter<PrintJob> getJobAdapter()
    {
        return (ArrayAdapter<PrintJob>) jobList.getAdapter();
    }

    private void openSettings()
    {
        Intent intent = new Intent(this, PrintSettingsActivity.class);
        intent.putExtra("printerId", printer.getId());
        // Started without a result request, so nothing here refreshes after the settings close.
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case ContextMenu.FIRST:
                cancelJob();
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void cancelJob()
    {
        cancelledJob = selectedJob;
        // The service reports back through onJobCancelled on this activity.
        PrinterService.cancelJob(this, printer.getAccountId(), selectedJob.getId(), this);
    }

    private void delete()
    {
        Dialog dlg = ConfirmDialogs.createConfirmDialog(this, this);
        dlg.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == Dialog.BUTTON_POSITIVE)
        {
            PrinterService.deletePrinter(this, printer);
            // 10 tells PrintersActivity, which started this screen with request code 2, to reload
            // its list.
            setResult(10); // printer removed
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == AppResources.AppViewIds.printer_settings_button)
            openSettings();
        else if (id == AppResources.AppViewIds.printer_delete_button)
            delete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (selectJob(position))
        {
            // The dialog shows the printer's name together with the selected job.
            jobDialog = new PrintJobDialog(this, printer.getDisplayName(), selectedJob);
            jobDialog.show();
        }
    }

    @Override
    public void onJobCancelled(boolean successful)
    {
        // A failed cancel shows nothing and keeps the job in the list.
        if (successful)
        {
            Toast.makeText(this, AppResources.AppStrings.job_cancelled, Toast.LENGTH_SHORT).show();
            getJobAdapter().remove(cancelledJob);
            cancelledJob = null;
        }
    }
}
