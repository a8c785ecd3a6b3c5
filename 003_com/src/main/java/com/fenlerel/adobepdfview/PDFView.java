/*
 * A page view that serves a page source built from app resources and keeps its display mode across
 * state bundles. saveState and restoreState share one bundle key, and the layout stores the rest
 * of the state. Most document callbacks do nothing; only a newly set document triggers a redraw.
 */
package com.fenlerel.adobepdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;

import com.fenlerel.office.R;
import com.fenlerel.pageview.Document2;
import com.fenlerel.pageview.PageDisplayMode;
import com.fenlerel.pageview.PageView;

public class PDFView extends PageView
{
    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onDocumentLoaded()
    {
    }

    @Override
    public void onDocumentSet(Document2 doc)
    {
        // Schedules a redraw so the newly set document is shown.
        invalidate();
    }

    @Override
    public void onDocumentError(Document2 doc, Throwable t)
    {

    }

    @Override
    public void onPageChanged(int newPage)
    {
    }

    @Override
    public void onDocumentClosed()
    {
    }

    /**
     * Saves the current display mode and the layout state into the bundle.
     * 
     * @param state
     */
    public void saveState(Bundle state)
    {
        // Stores the enum constant's name so restoreState can turn it back with valueOf, which
        // throws for a name that no longer exists.
        state.putString("currentDisplayMode", getDisplayMode().name());
        layout.saveState(state);
    }

    /**
     * Restores the display mode and the layout state from the bundle.
     * 
     * @param state
     */
    public void restoreState(Bundle state)
    {
        String mode = state.getString("currentDisplayMode");
        // A bundle without the key leaves the current mode unchanged and only restores the layout.
        if (mode != null)
        {
            setDisplayMode(PageDisplayMode.valueOf(mode));
        }
        layout.restoreState(state);
    }

    /**
     * One provider per view; getPageSource returns this same instance on every call.
     */
    public final ResourceProvider resourceProvider = new ResourceProvider();

    @Override
    public PageSource getPageSource()
    {
        return resourceProvider;
    }

    class ResourceProvider implements PageSource
    {
        private Bitmap cachedIconAlt;
        private Bitmap cachedIcon;

        @Override
        public String getName()
        {
            return getResources().getString(R.string.page_source_name);
        }

        @Override
        public String getFilePath()
        {
            return getResources().getString(R.string.page_source_path);
        }

        @Override
        public Bitmap getPreview()
        {
            // Decodes the drawable only on the first call and caches it, so later calls return the
            // same Bitmap object; if decoding yields null, the field stays null and the next call
            // decodes again.
            if (null == cachedIconAlt)
            {
                cachedIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.page_preview);
            }
            return cachedIconAlt;
        }

        @Override
        public Bitmap getThumbnail()
        {
            if (null == cachedIcon)
            {
                cachedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.page_thumbnail);
            }
            return cachedIcon;
        }

    }
}
