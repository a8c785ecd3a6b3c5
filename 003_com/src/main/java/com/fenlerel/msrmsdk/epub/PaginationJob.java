/*
 * Extends the pagination of one book layout by at most one page per doWork call. The spec's layout
 * type picks the book's Layout, and its text settings and margins pick the LayoutPagination. An
 * empty pagination is seeded with the engine's start location. The page after the last stored
 * location is then appended and reported to every PaginationObserver among the job's observers.
 * Engine error code 6 means the end of the book: the pagination is marked complete and saved to
 * the layout and to the shared LayoutDatabase.
 */
package com.fenlerel.msrmsdk.epub;

import android.util.Log;

import com.fenlerel.msrmsdk.BookNotOpenedException;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.PaginationObserver;
import com.fenlerel.msrmsdk.epub.layout.Layout;
import com.fenlerel.msrmsdk.epub.layout.LayoutDatabase;
import com.fenlerel.msrmsdk.epub.layout.LayoutPagination;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.epub.layout.LayoutType;
import com.fenlerel.msrmsdk.jobs.JobObserver;

public class PaginationJob extends EPUBEngineJob {
    private static final String TAG = PaginationJob.class.getName();
    private final EPUBBook book;
    private final LayoutSpec layoutConfig;
    // cache
    private final LayoutDatabase layoutCache;

    public PaginationJob(EPUBEngine engine,
                         EPUBBook book,
                         LayoutSpec layoutConfig,
                         PaginationObserver observer) {

        super(engine, observer, 20);

        this.book = book;
        this.layoutConfig = layoutConfig;
        layoutCache = LayoutDatabase.getInstance();

        // A successful step leaves the job unfinished; only an engine exception or an already
        // complete pagination finishes it.
        setFinished(false);
    }

    private void notifyPageChanged(Location l){
        // notify the pagination observers of this job about the new location
        for (JobObserver tmpO : observers){
            if (tmpO instanceof PaginationObserver) {
                // Each observer's exception is logged and dropped, so the other observers are
                // still told and the location stays stored.
                try {
                    ((PaginationObserver) tmpO).onLocationAdded(l);
                } catch (Exception e){
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            }
        }
    }

    @Override
    public void abort() {
        super.abort();
    }

    @Override
    public void doWork() {
        if (book  == null) {
            throw new BookNotOpenedException();
        }

        // finding layout
        LayoutType layoutType = layoutConfig.layoutType;
        Layout layout = book.getLayout(layoutType);
        assert(layout != null);

        // finding pagination
        LayoutPagination pagination = layout.getPagination(layoutConfig._textSettings, layoutConfig._margins);
        assert (pagination != null);

        if (!pagination.isPaginated()) {
            // Seeding gives the engine a location to step from on the first call.
            if (pagination.getLocationCount() == 0)
                pagination.addLocation(engine.native_getStartLocationL());

            Location lastLocation = pagination.getLastLocation();
            try
            {
                Location next = engine.native_nextPageLocation(lastLocation);
                // A location that does not move forward, such as 2.5 after 2.5, is thrown out
                // before it is stored, so stored locations strictly increase.
                if (next.asDouble() <= lastLocation.asDouble()) {
                    throw new RuntimeException("Next location is invalid.");
                }

                // adding location to layout
                pagination.addLocation(next);

                // notify the observers that this location was added
                notifyPageChanged(next);
            } catch (MSRMSDKException e) {
                // Every engine exception finishes the job, both the end-of-book signal and any
                // other failure.
                setFinished(true);

                // error code 6: end of book reached
                if (e.getErrorCode() == 6) {
                    pagination.markPaginated();
                    // Saving under the same text settings and margins lets a later lookup for this
                    // spec find the completed pagination.
                    layout.putPagination(layoutConfig._textSettings, layoutConfig._margins, pagination);

                    // updating cache
                    layoutCache.updatePagination(pagination.getId(), pagination.getLocations(), true);

                    setFinished(true);
                } else {
                    // any other error fails the job
                    super.fail(e);
                }
            }
        } else {
            // already paginated
            setFinished(true);
        }

    }


}
