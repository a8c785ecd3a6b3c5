/*
 * Static entry points for cloud printing: a locally saved printer list kept in a PrinterStore
 * named ".printerSettings", and asynchronous print operations. Each store call opens a new
 * PrinterStore over that same name, so no store object is held between calls. Each async method
 * wraps its arguments and callback in a task and executes it with a Google account, and results
 * reach the caller only through the callback.
 */
package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fenlerel.gcp.PrintCallbacks.DeleteCallback;
import com.fenlerel.gcp.PrintCallbacks.FetchCallback;
import com.fenlerel.gcp.PrintCallbacks.JobListCallback;
import com.fenlerel.gcp.PrintCallbacks.SearchCallback;
import com.fenlerel.gcp.PrintCallbacks.SubmitCallback;
import com.fenlerel.gcp.cache.PrinterStore;
import com.fenlerel.gcp.tasks.JobListTask;
import com.fenlerel.gcp.tasks.PrintSubmitTask;
import com.fenlerel.gcp.tasks.PrinterDeleteTask;
import com.fenlerel.gcp.tasks.PrinterSearchTask;
import com.fenlerel.gcp.tasks.PrinterFetchTask;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.ArrayList;
import java.util.List;

public class CloudPrints {
    private static PrinterStore settingsStore(Context ctx) {
        // A new store object per call; callers share only what the store persists under
        // ".printerSettings".
        return new PrinterStore(ctx, ".printerSettings");
    }

    public static List<IPrinter> loadPrinters(Context ctx) {
        List<IPrinter> items = settingsStore(ctx).getItems();

        return items;
    }

    public static void removePrinters(Context ctx, List<IPrinter> printers) {
        PrinterStore store = settingsStore(ctx);
        List<IPrinter> dbPrinters = new ArrayList<>();
        for (IPrinter p : printers) {
            if (!store.contains(p))
                dbPrinters.add(p);
        }

        store.addAll(dbPrinters);
    }

    public static Printer loadPrinter(Context ctx, String printerID) {
        // The stored item is cast to Printer, so an entry of another IPrinter type throws
        // ClassCastException.
        return (Printer) settingsStore(ctx).findById(printerID);
    }

    public static void savePrinter(Context ctx, IPrinter printer) {
        settingsStore(ctx).replace(printer);
    }

    public static boolean deletePrinter(Context ctx, IPrinter printer) {
        return settingsStore(ctx).remove(printer);
    }


    /**
     * The printer must be a Printer for the cast, and the job runs with the printer's own account
     * instead of one passed in.
     */
    public static void submitPrintJob(Activity act, IPrinter printer, Uri uri, String title, String mimeType, SubmitCallback callback) {
        PrintSubmitTask task = new PrintSubmitTask(act, (Printer) printer, uri, title, mimeType, callback);
        task.execute(printer.getAccount());
    }

    public static void searchPrintersAsync(Activity act, BaseAccount account, String query, SearchCallback callback) {
        // The task gets the activity, query and callback; the account is its only execute
        // argument.
        PrinterSearchTask task = new PrinterSearchTask(act, query, callback);
        task.execute(account);
    }

    public static void getPrinterAsync(Activity act, BaseAccount account, String printerID, FetchCallback callback) {
        PrinterFetchTask task = new PrinterFetchTask(act, printerID, callback);
        // Looks up one printer by ID on the account's cloud print service and reports it through
        // callback.
        task.execute(account);
    }

    public static void fetchJobsAsync(Activity act, BaseAccount account, String printerID, JobListCallback callback) {
        // Lists the printer's jobs on a background task and delivers them through callback.
        JobListTask task = new JobListTask(act, printerID, callback);
        task.execute(account);
    }

    public static void deletePrinterAsync(Activity act, BaseAccount account, String printerID, DeleteCallback callback) {
        // Deletes on the cloud print service through a task, not in the local store that
        // deletePrinter uses.
        PrinterDeleteTask task = new PrinterDeleteTask(act, printerID, callback);
        task.execute(account);
    }
}
