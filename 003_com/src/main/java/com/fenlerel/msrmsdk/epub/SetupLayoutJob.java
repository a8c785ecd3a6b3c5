/*
 * Applies a layout spec as a queued job. If the spec differs from the engine's current one, the
 * CSS generator and native layout are set up first, then the selection is cleared and the engine's
 * full settings update runs.
 */
package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.jobs.JobListener;

class SetupLayoutJob extends EPUBEngineJob {
    private final LayoutSpec layoutSettings;

    SetupLayoutJob(EPUBEngine engine, LayoutSpec layoutSpec, JobListener listener) {
        super(engine, listener, 4);
        this.layoutSettings = layoutSpec;
    }

    @Override
    public void execute() throws MSRMSDKException {
        LayoutSpec old = this.engine.getCurrentLayoutSettings();
        if (!old.equals(this.layoutSettings)) {
            this.engine.updateCSSGenerator(this.layoutSettings);
            try {
                this.engine.native_setupLayout(this.layoutSettings);
            } catch (MSRMSDKException ex) {
                this.engine.updateCSSGenerator(old);
                throw ex;
            }
            this.engine.clearSelection();
            // The engine still holds the old spec here, so updateLayoutSettings can detect colour,
            // size and reload changes against it.
            this.engine.updateLayoutSettings(this.layoutSettings);
        }
    }
}
