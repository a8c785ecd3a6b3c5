/*
 * Fetches the jobs of one printer for the account passed to execute, on a background thread,
 * through a freshly connected CloudPrintClient. On the UI thread, an error is shown in a dialog
 * and the callback is skipped; otherwise the callback receives the list.
 */
package com.fenlerel.gcp.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlerel.gcp.CloudPrintClient;
import com.fenlerel.gcp.PrintCallbacks.JobListCallback;
import com.fenlerel.gcp.model.impl.PrintJob;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.List;

/**
 * Lists the jobs of a printer on the server.
 */
public class JobListTask extends AsyncTask<BaseAccount, Void, List<PrintJob>> {
    private final Activity activity;
    private final String printerID;
    private final JobListCallback callback;
    private Throwable error;

    public JobListTask(Activity activity, String printerID, JobListCallback callback) {
        this.activity = activity;
        this.printerID = printerID;
        this.callback = callback;
    }

    @Override
    protected List<PrintJob> doInBackground(BaseAccount... accounts) {
        // Only the first account is used, so execute must be given at least one.
        CloudPrintClient client = CloudPrintClient.create(activity, accounts[0]);
        try {
            client.connect();
            return client.fetchJobs(printerID);
        } catch (InvalidTokenException e) {
            // a rejected token is dropped so that the next connect asks for a new one
            client.clearToken();
            error = e;
        } catch (Throwable t) {
            // Any other failure, including runtime errors, is kept so that onPostExecute can show
            // it. Returning null in that case does not reach the callback.
            error = t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<PrintJob> jobs) {
        if (error != null)
            ErrorDialogs.showError(activity, error);
        else
            callback.onJobsLoaded(jobs);
    }
}
