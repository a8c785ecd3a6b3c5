package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.jobs.JobObserver;
import com.fenlerel.msrmsdk.jobs.ResultJob;

class LocationCalculationJob extends ResultJob {

    private final EPUBEngine engine;
    private final Location location;
    private final int layoutId;

    /**
     * @param engine - EPUBEngine for which this job is running
     * @param location - Location to be processed
     * @param observer - observer for job
     */
    LocationCalculationJob(EPUBEngine engine, Location location, int layoutId, JobObserver observer) {
        super(observer, 20);
        this.engine = engine;
        this.location = location;
        this.layoutId = layoutId;
    }

    public Location computeLocation() throws MSRMSDKException {
        // The result depends on both the source location and the layout id, so the same location
        // can map differently under different layouts.
        return engine.calculateLocation(location, layoutId);
    }

    @Override
    public Object computeResult() throws MSRMSDKException {
        // Returns the same value as computeLocation, typed as Object for the generic job result.
        return computeLocation();
    }
}
