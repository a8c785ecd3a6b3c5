/*
 * Operations the print screens call on their host. They cover choosing an account and a printer,
 * keeping the set of known printers (register, find by id, remove one, remove all of an account,
 * add many) and submitting a document by uri with a title and ticket, whose outcome goes to a
 * SubmitCallback.
 */
package com.fenlerel.gcp;

import android.net.Uri;

import com.fenlerel.gcp.PrintCallbacks.SearchCallback;
import com.fenlerel.gcp.PrintCallbacks.SubmitCallback;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.List;

/**
 * The cloud print operations that the screens ask of their host.
 */
public interface PrintHost {
    void openAccountSelector();

    void openPrinterSelector(BaseAccount account);

    List<IPrinter> listPrinters();

    void print(IPrinter printer, Uri uri, String title, String ticket, SubmitCallback callback);

    void registerPrinter(IPrinter printer);

    IPrinter findPrinter(String printerId);

    void removePrinter(IPrinter printer);

    void removeAccountPrinters(BaseAccount account, String accountId, SearchCallback diskLoadCallback);

    void addPrinters(List<IPrinter> printers);
}
