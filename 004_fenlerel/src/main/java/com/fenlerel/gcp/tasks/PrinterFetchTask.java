/*
 * Connects a CloudPrintClient for the first account, fetches one printer by id and attaches that
 * account to it before handing it to the UI thread. Any failure sets error, which shows a dialog
 * and skips the callback. A null result from getPrinter fails on setAccount and takes the same
 * path, so the callback only ever receives a fetched printer.
 */
package com.fenlerel.gcp.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlerel.gcp.CloudPrintClient;
import com.fenlerel.gcp.PrintCallbacks.FetchCallback;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

/**
 * Fetches one printer with its capabilities; a failure is shown to the user.
 */
public class PrinterFetchTask extends AsyncTask<BaseAccount, Void, Printer> {
    private final Activity activity;
    private final String printerID;
    private final FetchCallback callback;
    private Throwable error;

    public PrinterFetchTask(Activity activity, String printerID, FetchCallback callback) {
        this.activity = activity;
        this.printerID = printerID;
        this.callback = callback;
    }

    @Override
    protected Printer doInBackground(BaseAccount... accounts) {
        CloudPrintClient client = CloudPrintClient.create(activity, accounts[0]);
        try {
            client.connect();
            Printer printer = client.getPrinter(printerID);
            // parseJson sets no account, so it is attached here; the printer's getEmail, getUri
            // and getAccountId all depend on it.
            printer.setAccount(accounts[0]);
            return printer;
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
    protected void onPostExecute(Printer printer) {
        if (error != null)
            ErrorDialogs.showError(activity, error);
        else
            callback.onPrinterLoaded(printer);
    }
}
