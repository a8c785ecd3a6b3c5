/*
 * Persists a list of printers with version 1, so the data lives in fileName followed by "1". When
 * Google Play services is available, loading drops any printer whose account is no longer on the
 * device, which makes the base class rewrite the file. Otherwise every stored printer is kept.
 */
package com.fenlerel.gcp.cache;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.gcp.IPrinter;
import com.fenlerel.office.onlineDocs.AccountUtils;

public class PrinterStore extends PersistentList<IPrinter> {
    public PrinterStore(Context context, String fileName) {
        super(context, fileName, 1);
    }

    @Override
    protected boolean addItem(IPrinter printer) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            boolean hasAccount = AccountUtils.hasAccount(context, printer.getAccount());
            if (!hasAccount) {
                return false;
            }
        }
        return super.addItem(printer);
    }

    public IPrinter findById(String printerId) {
        for (IPrinter p : _list) {
            // Scans in list order and returns the first printer whose id matches; returns null
            // when none does.
            if (printerId.equals(p.getId()))
                return p;
        }
        return null;
    }
}
