/*
 * Turns device activation, ACSM fulfilment and document queries into jobs on a JobEngine. Each
 * public method builds an anonymous EngineJob or ResultJob with the caller's listener and the
 * constant 2, hands it to addPriorityJob and returns the job object. The native document calls
 * take no handle, so every query in a job sits between native_loadDocument and
 * native_closeDocument, with the close placed in a finally block. Table-of-contents loading walks
 * the native tree recursively and checks a Cancelator between items, and a static helper yields a
 * persistent device identifier.
 */
package com.fenlerel.msrmsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import com.fenlerel.msrmsdk.epub.EPUBBook;
import com.fenlerel.msrmsdk.jobs.Cancelator;
import com.fenlerel.msrmsdk.jobs.EngineJob;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.jobs.ResultJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DRMEngineBase extends JobEngine
{
    protected DRMEngineBase(EngineHandle engine, String username, String password) {
        super(engine, username, password);
    }

    public EngineJob activateDevice(final String user, final String password, JobListener listener)
    {
        EngineJob ret = new EngineJob(listener, 2)
        {
            @Override
            public void execute()
            {
                // Credentials are captured by the anonymous job and reach native code only when
                // execute is called; the job passes itself as the last argument.
                native_activateDevice(user, password, this);
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    public EngineJob deactivateDevice(JobListener listener)
    {
        EngineJob ret = new EngineJob(listener, 2)
        {
            @Override
            public void execute()
            {
                native_deactivateDevice(this);
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    /**
     * The ACSM XML, observer and cancelator go unchanged to native_fulfillACSM, and the string it
     * returns becomes the job's result through compute.
     */
    public ResultJob<String> fulfillACSM(final String acsmXml, final DRMObserver observer, final Cancelator cancelator, JobListener listener)
    {
        ResultJob<String> ret = new ResultJob<String>(listener, 2)
        {
            @Override
            public String compute()
            {
                return doFulfill();
            }
            public String doFulfill()
            {
                return native_fulfillACSM(acsmXml, observer, cancelator);
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    public ResultJob<String> getTitleFromFile(final String file, JobListener listener)
    {
        ResultJob<String> ret = new ResultJob<String>(listener, 2)
        {
            @Override
            public String compute()
            {
                return doGetTitle();
            }
            public String doGetTitle()
            {
                // Loading happens before the try, so native_closeDocument runs only after a load
                // that returned normally, whether or not native_getTitle throws.
                native_loadDocument(file);
                try
                {
                    return native_getTitle();
                }
                finally
                {
                    native_closeDocument();
                }
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    public ResultJob<Map<String, List<String>>> getMetadataFromFile(final String file, final String[] metadataList, JobListener listener)
    {
        ResultJob<Map<String, List<String>>> ret = new ResultJob<Map<String, List<String>>>(listener, 2)
        {
            @Override
            public Map<String, List<String>> compute() throws InterruptedException
            {
                return readMetadata();
            }
            public Map<String, List<String>> readMetadata() throws InterruptedException
            {
                // The trace log and the 100 ms sleep run on the job's thread before loading; an
                // interrupt during the sleep ends the job with InterruptedException, which compute
                // declares.
                Log.e("Trace", "getMetadataFromFile - begin - " + file + " ID:" + DRMEngineBase.this.hashCode());
                Thread.sleep(100);
                native_loadDocument(file);
                try
                {
                    Map<String, List<String>> res = new HashMap<String, List<String>>();
                    // For each requested name, values are fetched at index 0, 1, 2 and so on until
                    // native_getMetadata returns null or an empty string. For example, answers
                    // "A", "B", null give the list [A, B], and a name with no values maps to an
                    // empty list.
                    for (int i = 0; i < metadataList.length; ++i)
                    {
                        boolean addElement = true;
                        int metaIndex = 0;
                        List<String> metaValue = new ArrayList<String>();

                        while (addElement){
                            String val = native_getMetadata(metadataList[i], metaIndex);

                            if (val != null && val.length() > 0)
                            {
                                metaValue.add(val);
                            }
                            else
                            {
                                addElement = false;
                            }
                            metaIndex++;
                        }
                        // A name listed twice is read twice and its map entry is overwritten; an
                        // empty metadataList yields an empty map after the document is opened and
                        // closed.
                        res.put(metadataList[i], metaValue);
                    }
                    return res;
                }
                finally
                {
                    native_closeDocument();
                    Log.e("Trace", "getMetadataFromFile - end - " + file);
                }
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    public ResultJob<Bitmap> renderFirstPage(final String file, final int viewWidth, final int viewHeight, final int dpi,
                                             final int bitmapWidth, final int bitmapHeight, final float alpha, JobListener listener)
    {
        ResultJob<Bitmap> ret = new ResultJob<Bitmap>(listener, 2)
        {
            @Override
            public Bitmap compute()
            {
                return renderPage();
            }
            public Bitmap renderPage()
            {
                try
                {
                    native_loadDocument(file);
                    // Layout gets the view size for both width/height pairs plus the dpi; the
                    // remaining arguments are fixed constants.
                    native_setupLayout(viewWidth, viewHeight,viewWidth, viewHeight, dpi, "default", 12., -1, 0d, 0d, 0d, 0d, false);

                    Location location = new Location(0.);
                    Bitmap result;
                    // The extension test is case-sensitive. Only names ending in lowercase .epub
                    // render straight into a bitmap of the requested size with the given alpha;
                    // every other file is scaled from its own page size.
                    if(file.endsWith(".epub"))
                    {
                        Rect bounds;
                        bounds = new Rect(0, 0,  bitmapWidth, bitmapHeight);
                        result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                        native_renderPage(result, location, 0, bounds, alpha);
                    }
                    else
                    {
                        RectD pageSize = native_getPageSize();
                        //find out the needed zoom factor
                        double zoomW = ((double)bitmapWidth / pageSize.getWidth());
                        double zoomH = ((double)bitmapHeight / pageSize.getHeight());
                        double zoom;
                        // The smaller ratio is taken so the whole page fits inside the requested
                        // bitmap while keeping its aspect ratio.
                        if(zoomH < zoomW)
                        {
                            zoom = zoomH;
                        }
                        else
                            zoom = zoomW;
                        // Example: a 600x800 page into a 300x300 bitmap gives zoomW 0.5 and zoomH
                        // 0.375, so zoom is 0.375 and the bitmap is 225x300; the int casts drop
                        // fractions.
                        final int pageWidth = (int)(pageSize.getWidth() * zoom);
                        final int pageHeight = (int)(pageSize.getHeight() * zoom);
                        result = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        native_renderPDFPage(result, location, 0, 0, 0, result.getWidth(), result.getHeight(), zoom);
                    }
                    return result;
                }
                finally
                {
                    native_closeDocument();
                }
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    public EngineJob loadToc(final String file, final Integer bookID, JobListener listener, final Cancelator cancelator)
    {
        EngineJob ret = new EngineJob(listener, 2)
        {
            // With a null cancelator the job never reports itself cancelled; otherwise it counts
            // as cancelled as soon as canContinue returns false.
            public boolean isCancelled()
            {
                return cancelator != null && !cancelator.canContinue();
            }
            @Override
            public void execute() throws InterruptedException
            {
                Log.e("Trace", "loadToc - begin - " + file + " ID:" + DRMEngineBase.this.hashCode());
                Thread.sleep(100);
                try
                {
                    // bookID is unboxed here, so a null id throws NullPointerException before any
                    // document is loaded.
                    EPUBBook r = new EPUBBook();
                    r.setFileName(file);
                    r.setBookId(bookID.intValue());

                    native_loadDocument(r.getFileName());

                    r.setPageCount(native_getPageCount());

                    // A cancelled job calls abort and returns, and the finally block still closes
                    // the document.
                    if (isCancelled()) {
                        abort();
                        return;
                    }

                    if (isCancelled()) {
                        abort();
                        return;
                    }

                    EPUBBook mBook = r;
                    // The native table of contents is walked, set and stored only when restoreTOC
                    // leaves getTOC() null.
                    mBook.restoreTOC();
                    if(mBook.getTOC() == null)
                    {
                        TOCItem[] toc = getTOC(cancelator);
                        // getTOC returns an empty array when cancelled, so this check keeps that
                        // empty result from being set and stored as the book's contents.
                        if (cancelator != null && !cancelator.canContinue()) {
                            abort();
                            return;
                        }

                        mBook.setTOC(toc);
                        mBook.storeTOC(toc);
                    }
                }
                finally
                {
                    native_closeDocument();
                    Log.e("Trace", "loadToc - end - " + file);
                }
            }
        };
        addPriorityJob(ret);
        return ret;
    }

    /**
     * Builds the top level from the root's direct children and fills each child's subtree through
     * loadTOCItems. It returns an empty array when there is no root, when the cancelator refuses
     * before starting, or when cancellation is seen between top-level items, which discards
     * entries already built.
     */
    protected TOCItem[] getTOC(Cancelator cancelator)
    {
        TOCItem[] result = null;

        NativeTOCItem nTOCRootItem = native_getTOCRoot();

        if (nTOCRootItem == null)
        {
            result = new TOCItem[0];
        }
        else if (cancelator == null || cancelator.canContinue())
        {
            try
            {
                int count = nTOCRootItem.native_getTOCItemChildCount();
                result = new TOCItem[count];
                // A null child leaves a null slot at its index in the returned array.
                for (int i = 0; i < count; i++)
                {
                    if (cancelator != null && !cancelator.canContinue()) {
                        result = new TOCItem[0];
                        break;
                    }
                    NativeTOCItem nTOCItem = nTOCRootItem.native_getTOCItemChild(i);
                    try
                    {
                        if(nTOCItem != null)
                        {
                            result[i] = nTOCItem;
                            loadTOCItems(nTOCItem, cancelator);
                        }
                    }
                    finally
                    {
                        // Each non-null child is released after its subtree is loaded, and the
                        // root is released in the outer finally even if a child call throws.
                        if(nTOCItem != null)
                            nTOCItem.release();
                    }
                }
            } finally
            {
                nTOCRootItem.release();
            }
        } else
        {
            result = new TOCItem[0];
        }
        return result;
    }

    /**
     * Depth-first: each non-null child is added to its parent before its own children are loaded,
     * and is released afterwards. On cancellation a level stops at its next check and the
     * recursion unwinds, leaving items already added in place.
     */
    void loadTOCItems(NativeTOCItem parent, Cancelator cancelator)
    {
        if(parent == null)
        {
            return;
        }

        int count = parent.native_getTOCItemChildCount();
        for (int i = 0; i < count; i++)
        {
            if (cancelator != null && !cancelator.canContinue()) break;
            NativeTOCItem nChildTOCItem = parent.native_getTOCItemChild(i);
            if (nChildTOCItem != null)
            {
                try
                {
                    parent.addTOCItem(nChildTOCItem);
                    loadTOCItems(nChildTOCItem, cancelator);
                }
                finally
                {
                    nChildTOCItem.release();
                }
            }
        }
    }

    /**
     * Returns the system ANDROID_ID when it is non-null and non-empty; otherwise falls back to an
     * identifier kept in the named private SharedPreferences, creating one on first use.
     */
    public static String loadAndroidID(Context ctx, String prefsStorageName, String androidIDKey)
    {
        String val = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(val==null || val.equals(""))
        {
            SharedPreferences prefs = ctx.getSharedPreferences(prefsStorageName, Context.MODE_PRIVATE);
            val = prefs.getString(androidIDKey, "");
            // With nothing stored under the key, a random UUID is generated and saved; commit
            // writes synchronously, so later calls read the same value back.
            if(val=="")
            {
                UUID uid = UUID.randomUUID();
                val = uid.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(androidIDKey, val);
                editor.commit();
            }
        }
        return val;
    }
}
