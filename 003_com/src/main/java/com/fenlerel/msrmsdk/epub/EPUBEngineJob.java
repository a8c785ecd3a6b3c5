/*
 * Base for jobs that run against one EPUBEngine, keeping the engine so subclasses can call its
 * methods when they execute.
 */
package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;

public abstract class EPUBEngineJob extends Job {
    protected final EPUBEngine engine;

    public EPUBEngineJob(EPUBEngine engine, JobListener listener, int priority) {
        super(listener, priority);
        this.engine = engine;
    }
}
