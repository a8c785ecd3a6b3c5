/*
 * Asks the server, on a background thread, to delete one job by id for the given account. On the
 * UI thread it then shows any error in a dialog and calls onJobCancelled with the result.
 */
package com.fenlerel.gcp.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlerel.gcp.CloudPrintClient;
import com.fenlerel.gcp.PrintCallbacks.DeleteCallback;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

/**
 * Deletes (cancels) a print job on the server.
 */
public class PrinterDeleteTask extends AsyncTask<BaseAccount, Void, Boolean> {
    private final Activity activity;
    private final String jobID;
    private final DeleteCallback callback;
    private Throwable error;

    public PrinterDeleteTask(Activity activity, String jobID, DeleteCallback callback) {
        this.activity = activity;
        this.jobID = jobID;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(BaseAccount... accounts) {
        CloudPrintClient client = CloudPrintClient.create(activity, accounts[0]);
        try {
            client.connect();
            return client.deleteJob(jobID);
        } catch (InvalidTokenException e) {
            // a rejected token is dropped so that the next connect asks for a new one
            client.clearToken();
            error = e;
        } catch (Throwable t) {
            error = t;
        }
        // false is the result for every failure, so the callback reports an unsuccessful cancel.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (error != null)
            ErrorDialogs.showError(activity, error);
        // The callback runs after the error dialog as well, so it is reached whether or not an
        // error occurred.
        callback.onJobCancelled(successful);
    }
}
