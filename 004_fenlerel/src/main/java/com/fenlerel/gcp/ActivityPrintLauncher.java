/*
 * Adapts an Activity to the PrintHost interface. The two selector methods start picker activities
 * for a result. Every other method passes the activity as context, along with its own arguments
 * unchanged, to a static CloudPrints call. The picker results come back through the activity's own
 * onActivityResult, under request code 0 for the account picker and 1 for the printer picker.
 */
package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.gcp.PrintCallbacks.DeleteCallback;
import com.fenlerel.gcp.PrintCallbacks.FetchCallback;
import com.fenlerel.gcp.PrintCallbacks.SearchCallback;
import com.fenlerel.gcp.PrintCallbacks.SubmitCallback;
import com.fenlerel.gcp.ui.SelectPrinterActivity;
import com.fenlerel.office.onlineDocs.SelectAccountActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.List;

public class ActivityPrintLauncher implements PrintHost {
    /**
     * This is the context for every call, and it is also the activity that receives the picker
     * results.
     */
    private Activity activity;

    public ActivityPrintLauncher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openAccountSelector() {
        Intent intent = new Intent(activity, SelectAccountActivity.class);
        intent.putExtra("filterAccounts", 2);
        // The activity must match request code 0 in onActivityResult to pick up the chosen
        // account.
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void openPrinterSelector(BaseAccount account) {
        Intent intent = new Intent(activity, SelectPrinterActivity.class);
        // The account travels as an extra under this key. For putExtra to accept it, BaseAccount
        // must be Parcelable or Serializable.
        intent.putExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account", account);
        activity.startActivityForResult(intent, 1);

    }

    @Override
    public List<IPrinter> listPrinters() {
        return CloudPrints.loadPrinters(activity);
    }

    @Override
    public void print(IPrinter printer, Uri uri, String title, String ticket, SubmitCallback callback) {
        CloudPrints.submitPrintJob(activity, printer, uri, title, ticket, callback);

    }

    /**
     * Delegates to CloudPrints.deletePrinter with the activity as context.
     */
    @Override
    public void registerPrinter(IPrinter printer) {
        CloudPrints.deletePrinter(activity, printer);
    }

    public void loadPrinters(BaseAccount account, String accountId, FetchCallback callback) {
        CloudPrints.getPrinterAsync(activity, account, accountId, callback);
    }

    public void registerAccount(BaseAccount account, String accountId, DeleteCallback callback) {
        CloudPrints.deletePrinterAsync(activity, account, accountId, callback);
    }

    @Override
    public IPrinter findPrinter(String printerId) {
        return CloudPrints.loadPrinter(activity, printerId);
    }

    @Override
    public void removePrinter(IPrinter printer) {
        // Delegates to CloudPrints.savePrinter with the activity as context.
        CloudPrints.savePrinter(activity, printer);
    }

    @Override
    public void removeAccountPrinters(BaseAccount account, String accountId, SearchCallback diskLoadCallback) {
        CloudPrints.searchPrintersAsync(activity, account, accountId, diskLoadCallback);
    }

    @Override
    public void addPrinters(List<IPrinter> printers) {
        // Delegates to CloudPrints.removePrinters with the whole list.
        CloudPrints.removePrinters(activity, printers);
    }
}
