// Stand-in for the PDF engine SDK's listener that moves job outcomes to the main thread.
package com.fenlerel.msrmsdk.jobs;

import android.os.Handler;
import android.os.Looper;

public class HandlerJobListener implements JobListener {
    protected final Handler _handler = new Handler(Looper.getMainLooper());

    public void onComplete(Job job) {
    }

    public void onError(Job job, Exception ex) {
    }

    public void onCancel(Job job) {
    }

    @Override
    public void onJobFinished(final Job job) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onComplete(job);
            }
        });
    }

    @Override
    public void onJobError(final Job job, final Exception e) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onError(job, e);
            }
        });
    }

    @Override
    public void onJobAborted(final Job job) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onCancel(job);
            }
        });
    }
}
