/*
 * Searches the cloud printers of one account off the UI thread and reports the result on it.
 * doInBackground builds a client for the first account, connects it, runs the query and wraps the
 * returned array as a list. Any failure is stored in error, and null is returned instead.
 * onPostExecute shows the stored error, if there is one, and then hands the result to the
 * callback.
 */
package com.fenlerel.gcp.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlerel.gcp.CloudPrintClient;
import com.fenlerel.gcp.PrintCallbacks.SearchCallback;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.Arrays;
import java.util.List;

/**
 * Searches the account's cloud printers; the callback gets null when the search failed.
 */
public class PrinterSearchTask extends AsyncTask<BaseAccount, Void, List<Printer>> {
    private final Activity activity;
    private final String query;
    private final SearchCallback callback;
    /**
     * Written on the worker thread by doInBackground and read afterwards by onPostExecute on the
     * UI thread, which AsyncTask runs in that order.
     */
    private Throwable error;

    public PrinterSearchTask(Activity activity, String query, SearchCallback callback) {
        this.activity = activity;
        this.query = query;
        this.callback = callback;
    }

    @Override
    protected List<Printer> doInBackground(BaseAccount... accounts) {
        // The task must be executed with at least one account: only accounts[0] is read, and this
        // line is outside the try, so an empty array is not caught here.
        CloudPrintClient client = CloudPrintClient.create(activity, accounts[0]);
        try {
            client.connect();
            return Arrays.asList(client.searchPrinters(query));
        } catch (InvalidTokenException e) {
            // a rejected token is dropped so that the next connect asks for a new one
            client.clearToken();
            error = e;
        } catch (Throwable t) {
            error = t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Printer> printers) {
        if (error != null)
            ErrorDialogs.showError(activity, error);
        // Reached after a failure too, so the callback must accept null.
        callback.onPrintersLoaded(printers);
    }
}
