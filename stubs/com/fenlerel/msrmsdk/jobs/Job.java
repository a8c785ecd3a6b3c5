// Stand-in for the PDF engine SDK's job: the engine calls doWork until the job is finished or aborted.
package com.fenlerel.msrmsdk.jobs;

import java.util.ArrayList;
import java.util.List;

public abstract class Job {
    protected final List<JobListener> listeners = new ArrayList<JobListener>();
    private final int priority;
    private volatile boolean finished;
    private volatile boolean aborted;

    public Job(JobListener listener, int priority) {
        if (listener != null) {
            listeners.add(listener);
        }
        this.priority = priority;
    }

    /**
     * One step of the work; called again until setFinished(true).
     */
    public abstract void doWork() throws Exception;

    public List<JobListener> getListeners() {
        return listeners;
    }

    public int getPriority() {
        return priority;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public void abort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }
}
