package com.fenlerel.gcp;

import com.fenlerel.gcp.model.impl.PrintJob;
import com.fenlerel.gcp.model.impl.Printer;

import java.util.List;

/**
 * Results of the cloud print tasks; each arrives on the UI thread.
 */
public interface PrintCallbacks {
    interface SubmitCallback {
        void onPrintFinished();

        void onPrintFailed();

        void onPrintCancelled();
    }

    interface SearchCallback {
        /**
         * printers is null when the search failed.
         */
        void onPrintersLoaded(List<Printer> printers);
    }

    interface FetchCallback {
        /**
         * printer is null when the printer could not be fetched.
         */
        void onPrinterLoaded(Printer printer);
    }

    interface DeleteCallback {
        void onJobCancelled(boolean successful);
    }

    interface JobListCallback {
        void onJobsLoaded(List<PrintJob> jobs);
    }
}
