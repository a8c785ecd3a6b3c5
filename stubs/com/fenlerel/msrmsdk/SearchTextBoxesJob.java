// Stand-in for the PDF engine SDK's search that reports every match on some pages with its boxes.
package com.fenlerel.msrmsdk;

import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;

public abstract class SearchTextBoxesJob extends Job {
    public interface Listener {
        void onPageSearchStart(int pageNum, String term);

        void onSearchResult(int pageNum, String term, SearchTextBoxes match);
    }

    public SearchTextBoxesJob(JobListener listener, int priority) {
        super(listener, priority);
    }

    protected void notifyPageSearchStart(int pageNum, String term) {
        for (JobListener l : listeners) {
            if (l instanceof Listener) {
                ((Listener) l).onPageSearchStart(pageNum, term);
            }
        }
    }

    protected void notifySearchResult(int pageNum, String term, SearchTextBoxes match) {
        for (JobListener l : listeners) {
            if (l instanceof Listener) {
                ((Listener) l).onSearchResult(pageNum, term, match);
            }
        }
    }
}
