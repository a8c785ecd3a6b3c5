/*
 * A fragment that, once a print was requested, finishes its host activity when the print completes
 * or is aborted, calling the finishAfterPrint hook first.
 */
package com.fenlerel.office.ui;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenlerel.office.PrintJobs;

public abstract class PrintResultListenerActivity extends SherlockFragment implements PrintJobs.PrintResultListener {
    protected boolean printRequested = false;

    public void setPrintRequested(boolean printRequested) {
        this.printRequested = printRequested;
    }

    public boolean isPrintRequested() {
        return printRequested;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored unless printRequested was set and the request code matches.
        if (printRequested) {
            if (requestCode == 57070) {
                onPrintCompleted();
            }
        }
    }

    /**
     * Empty hook for subclasses, run before the host activity finishes.
     */
    protected void finishAfterPrint() {

    }

    @Override
    public void onPrintCompleted() {
        finishAfterPrint();
        getActivity().finish();
    }

    @Override
    public void onPrintAborted() {
        finishAfterPrint();
        getActivity().finish();
    }
}
