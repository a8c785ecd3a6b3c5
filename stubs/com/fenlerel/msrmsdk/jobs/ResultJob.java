// Stand-in for the PDF engine SDK's job that computes one value.
package com.fenlerel.msrmsdk.jobs;

public abstract class ResultJob<T> extends Job {
    private volatile T result;

    public ResultJob(JobListener listener, int priority) {
        super(listener, priority);
    }

    public abstract T compute() throws Exception;

    @Override
    public void doWork() throws Exception {
        result = compute();
        setFinished(true);
    }

    public T getResult() {
        return result;
    }
}
