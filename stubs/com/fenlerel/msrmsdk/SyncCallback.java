// Stand-in for the PDF engine SDK's listener that lets a caller wait for a job.
package com.fenlerel.msrmsdk;

import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;

import java.util.concurrent.CountDownLatch;

public class SyncCallback implements JobListener {
    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void onJobFinished(Job job) {
        done.countDown();
    }

    @Override
    public void onJobError(Job job, Exception e) {
        done.countDown();
    }

    @Override
    public void onJobAborted(Job job) {
        done.countDown();
    }

    public void await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
