// Stand-in for the PDF engine SDK's job callbacks; the engine calls them on its own thread.
package com.fenlerel.msrmsdk.jobs;

public interface JobListener {
    void onJobFinished(Job job);

    void onJobError(Job job, Exception e);

    void onJobAborted(Job job);
}
