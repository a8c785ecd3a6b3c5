/*
 * Submits one file to a printer on a background thread through a freshly connected
 * CloudPrintClient, then reports to a SubmitCallback on the UI thread. The boolean from submitJob
 * decides between finished and failed. A CanceledException becomes task cancellation, which the
 * callback hears as onPrintCancelled.
 */
package com.fenlerel.gcp.tasks;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.fenlerel.gcp.CloudPrintClient;
import com.fenlerel.gcp.PrintCallbacks.SubmitCallback;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

/**
 * Sends a file as a job to the printer, with the printer's chosen settings.
 */
public class PrintSubmitTask extends AsyncTask<BaseAccount, Void, Boolean> {
    private final Activity activity;
    private final Printer printer;
    private final Uri uri;
    private final String title;
    private final String mimeType;
    private final SubmitCallback callback;
    private CloudPrintClient client;

    public PrintSubmitTask(Activity activity, Printer printer, Uri uri, String title, String mimeType, SubmitCallback callback) {
        this.activity = activity;
        this.printer = printer;
        this.uri = uri;
        this.title = title;
        this.mimeType = mimeType;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(BaseAccount... accounts) {
        client = CloudPrintClient.create(activity, accounts[0]);
        try {
            client.connect();
            return client.submitJob(printer, uri, title, mimeType);
        } catch (CanceledException e) {
            // cancel(false) marks the task cancelled without interrupting the thread, so once this
            // method returns, AsyncTask calls onCancelled instead of onPostExecute.
            cancel(false);
        } catch (InvalidTokenException e) {
            // The token is cleared so that a later connect obtains a new one. The caller sees only
            // onPrintFailed here, just as for any other error.
            client.clearToken();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success)
            callback.onPrintFinished();
        else
            callback.onPrintFailed();
    }

    @Override
    protected void onCancelled() {
        callback.onPrintCancelled();
    }
}
