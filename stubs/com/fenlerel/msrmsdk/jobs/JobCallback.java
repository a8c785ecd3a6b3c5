// Stand-in for the PDF engine SDK's result callback, called on the main thread.
package com.fenlerel.msrmsdk.jobs;

public class JobCallback extends HandlerJobListener {
    public void onResult(Job job) {
    }

    public void onFailure(Job job, Exception e) {
    }

    public void onCancelled(Job job) {
    }

    @Override
    public void onComplete(Job job) {
        onResult(job);
    }

    @Override
    public void onError(Job job, Exception ex) {
        onFailure(job, ex);
    }

    @Override
    public void onCancel(Job job) {
        onCancelled(job);
    }
}
