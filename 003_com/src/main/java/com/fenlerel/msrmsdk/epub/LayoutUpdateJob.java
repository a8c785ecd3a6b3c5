package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.jobs.JobObserver;

/**
 * Subclasses only build the LayoutSpec. doWork pushes it into the engine, replacing the current
 * layout settings.
 */
public abstract class LayoutUpdateJob extends EPUBEngineJob {

    public LayoutUpdateJob(EPUBEngine engine, JobObserver observer) {
        super(engine, observer, 4);
    }

    @Override
    public void doWork() throws MSRMSDKException {
        // creating new layout settings
        LayoutSpec layoutSettings = createLayoutSettings();

        // updating engine layout settings
        // this overrides current layout settings
        engine.updateLayoutSettings(layoutSettings);
    }

    /**
     * Called by doWork to create the LayoutSpec settings
     * which will be applied onto the running engine
     *
     * @return - layout settings
     */
    public abstract LayoutSpec createLayoutSettings();
}
