// Stand-in for the PDF engine SDK's search for the next or previous match of a text.
package com.fenlerel.msrmsdk;

import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.jobs.ResultJob;

public abstract class SearchJob extends ResultJob<SearchResult> {
    public SearchJob(JobListener listener, int priority) {
        super(listener, priority);
    }
}
