package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.gcp.tasks.JobCancelCallbacks;
import com.fenlerel.gcp.tasks.JobListCallbacks;
import com.fenlerel.gcp.tasks.PrintCallbacks;
import com.fenlerel.gcp.tasks.PrinterCallbacks;
import com.fenlerel.gcp.tasks.PrinterLoader;
import com.fenlerel.gcp.ui.SelectPrinterActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The print screens' access to the saved printers and to cloud print; the work is done by
 * CloudPrints.
 */
public class PrinterService
{
    public static List<Printer> listPrinters(Context ctx)
    {
        List<Printer> printers = new ArrayList<Printer>();
        for (IPrinter p : CloudPrints.loadPrinters(ctx))
            printers.add((Printer) p);
        return printers;
    }

    public static Printer findPrinter(Context ctx, String printerId)
    {
        return CloudPrints.loadPrinter(ctx, printerId);
    }

    public static void savePrinter(Context ctx, Printer printer)
    {
        CloudPrints.savePrinter(ctx, printer);
    }

    public static void deletePrinter(Context ctx, Printer printer)
    {
        CloudPrints.deletePrinter(ctx, printer);
    }

    /**
     * Only the checked printers are saved; printers saved before stay.
     */
    public static void saveSelectedPrinters(Context ctx, SelectPrinterActivity.PrinterItem[] items)
    {
        List<IPrinter> selected = new ArrayList<IPrinter>();
        if (items != null)
            for (SelectPrinterActivity.PrinterItem item : items)
                if (item.isSelected())
                    selected.add(item.getPrinter());
        CloudPrints.removePrinters(ctx, selected);
    }

    public static void loadPrinters(Activity act, BaseAccount account, String query, PrinterLoader.PrinterLoadCallback callback)
    {
        CloudPrints.searchPrintersAsync(act, account, query, callback);
    }

    /**
     * The saved printer of that id and account gives the account to ask with.
     */
    public static void fetchDetails(Activity act, String accountId, String printerId, PrinterCallbacks.Listener callback)
    {
        for (Printer p : listPrinters(act))
        {
            if (p.getId().equals(printerId) && accountId.equals(p.getAccountId()))
            {
                CloudPrints.getPrinterAsync(act, p.getAccount(), printerId, callback);
                return;
            }
        }
    }

    /**
     * The account of the saved printers that has that id.
     */
    private static BaseAccount findAccount(Context ctx, String accountId)
    {
        for (Printer p : listPrinters(ctx))
            if (accountId.equals(p.getAccountId()))
                return p.getAccount();
        return null;
    }

    public static void fetchJobs(Activity act, String accountId, String printerId, JobListCallbacks.Listener callback)
    {
        BaseAccount account = findAccount(act, accountId);
        if (account != null)
            CloudPrints.fetchJobsAsync(act, account, printerId, callback);
    }

    public static void cancelJob(Activity act, String accountId, String jobId, JobCancelCallbacks.Listener callback)
    {
        BaseAccount account = findAccount(act, accountId);
        if (account != null)
            CloudPrints.deletePrinterAsync(act, account, jobId, callback);
    }

    public static void startPrint(Activity act, Printer printer, Uri uri, String fileName, String mimeType, PrintCallbacks.Listener callback)
    {
        CloudPrints.submitPrintJob(act, printer, uri, fileName, mimeType, callback);
    }
}
