/*
 * Decodes images from IImageSource objects, either synchronously through load or on a single
 * low-priority worker thread through loadAsync. loadAsync first tries the BitmapCache and
 * otherwise queues a LoadRequest. The worker takes requests in order, decodes each at a sample
 * size chosen from cached bounds, stores the result in the cache and reports through the request's
 * callback on the worker thread. Bitmaps pushed out of the cache wait in pendingRecycle and are
 * recycled later under the cache lock. The cache's monitor guards paused, pendingRecycle and
 * bitmapRequests; requestQueue's monitor guards the queue and currentOptions.
 */
package com.fenlerel.office.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseBooleanArray;

import com.fenlerel.mfconverter.ConverterContext;
import com.fenlerel.mfconverter.EmfConverter;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.pictFormat.PictDecoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

public class BitmapLoader 
{
    /**
     * Set by pause. While it is true, the worker waits on the cache monitor before storing a
     * result.
     */
    private boolean paused;
    
    /**
     * onLoaded and onError run on the worker thread. onReuse runs on the thread calling loadAsync,
     * while it holds the queue lock.
     */
    public static interface LoadCallback
    {
        public void onReuse(IImageSource source, int requestId, int extra);
        public void onLoaded(IImageSource source, int requestId, int extra, Bitmap bitmap);
        public void onError(IImageSource source, int requestId, int extra, Throwable err);
    }

    static class LoadRequest
    {
        IImageSource source;
        int requestId;
        /**
         * The requested size is kept with the bitmap in bitmapRequests, so loadAsync can tell
         * whether a cached result is large enough.
         */
        int _width;
        int _height;
        int extra;
        LoadCallback callback;
    }
    
    /**
     * Bound to the Looper of the thread that builds the loader, so posted recycling runs there.
     */
    Handler _handler = new Handler();
    
    /**
     * Request ids whose last async load failed. loadAsync clears an id each time it is requested
     * again.
     */
    private SparseBooleanArray failedIds = new SparseBooleanArray();
    private BitmapCache<IImageSource> bitmapCache;
    private ArrayList<Bitmap> pendingRecycle;
    /**
     * Identity map from each cached bitmap to the request that produced it.
     */
    private Map<Bitmap, LoadRequest> bitmapRequests;
    
    /**
     * Bounds per source, matched by reference, so each source's bounds are read once.
     */
    private Map<IImageSource, ImageInfo> sourceInfoCache =
        new IdentityHashMap<IImageSource, ImageInfo>();
    
    Context context;
    
    private LinkedList<LoadRequest> requestQueue = new LinkedList<LoadRequest>();
    
    /**
     * Starts the worker at priority 2, below Thread.NORM_PRIORITY (5). This constructor leaves
     * bitmapCache null, which is the case the null checks elsewhere cover.
     */
    private BitmapLoader(Bitmap originalBitmap) 
    {
        this.originalBitmap = originalBitmap;
        this.originalInfo = new ImageInfo(originalBitmap.getWidth(), originalBitmap.getHeight(), "");
        
        workerThread = new WorkerThread();
        workerThread.setPriority(2);
        workerThread.start();
    }
    
    public BitmapLoader(Bitmap originalBitmap, Context context) 
    {
        this(originalBitmap);
        this.bitmapCache = new BitmapCache<IImageSource>(context);
        this.pendingRecycle = new ArrayList<Bitmap>();
        this.bitmapRequests = new IdentityHashMap<Bitmap, LoadRequest>();
        this.context = context;
    }
    
    private Bitmap originalBitmap;
    private ImageInfo originalInfo;
    
    private Bitmap decodeStream(
            InputStream is, 
            BitmapFactory.Options decodeOptions, String mimeType) 
    {
        Bitmap result = null;

        // WMF and EMF data go through EmfConverter instead of BitmapFactory.
        if (mimeType != null && (mimeType.equals("image/x-wmf") || mimeType.equals("image/x-emf"))) {
            EmfConverter converter = new EmfConverter(is);
            Rect bounds = converter.getBounds();
            // Bounds overwrite outWidth and outHeight only when both sides are nonzero or only
            // bounds were asked for. Otherwise the target size that decode stored there stays.
            if (!(bounds.width() == 0 || bounds.height() == 0) || decodeOptions.inJustDecodeBounds) {
                decodeOptions.outWidth = bounds.width();
                decodeOptions.outHeight = bounds.height();
            }
            if (!decodeOptions.inJustDecodeBounds) {
                int width = decodeOptions.outWidth;
                int height = decodeOptions.outHeight;
                // For example, 800x600 bounds at sample size 2 give a 400x300 target.
                if (decodeOptions.inSampleSize > 1) {
                    width /= decodeOptions.inSampleSize;
                    height /= decodeOptions.inSampleSize;
                }
                // CancelableDecoder lets the converter see mCancel once clear sets it.
                result = converter.convert(width, height, 
                        new CancelableDecoder(context, decodeOptions));
            }
        } 
        else if (mimeType != null && (mimeType.equals("image/pict"))) 
        {
            Rect bounds = PictDecoder.readBounds(is);
            if (bounds != null) {
                decodeOptions.outWidth = bounds.width();
                decodeOptions.outHeight = bounds.height();
            }
            else {
                // PICT data without readable bounds falls back to 100x100.
                decodeOptions.outWidth = 100;
                decodeOptions.outHeight = 100;
            }
            if (!decodeOptions.inJustDecodeBounds) {
                int width = decodeOptions.outWidth;
                int height = decodeOptions.outHeight;
                if (decodeOptions.inSampleSize > 1) {
                    width /= decodeOptions.inSampleSize;
                    height /= decodeOptions.inSampleSize;
                }
                result = PictDecoder.decodeBitmap(is, width, height);
            }
        }
        else {
            // In bounds-only mode BitmapFactory returns null and fills outWidth, outHeight and
            // outMimeType.
            result = BitmapFactory.decodeStream(is, null, decodeOptions);
        }
        
        return result;
    }
    
    /**
     * Trims the cache under the same monitor the worker waits on, so finished results are held
     * until resume.
     */
    public void pause() {
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                paused = true;
                bitmapCache.release();
            }
        }
    }

    public Bitmap getOriginalBitmap()
    {
        return originalBitmap;
    }
    
    public void resume() {
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                paused = false;
                // Wakes a worker blocked in bitmapCache.wait().
                bitmapCache.notifyAll();
            }
        }
    }
    
    /**
     * Decodes on the caller's thread and skips the cache and queue. Failures propagate, including
     * undeclared checked exceptions.
     */
    public Bitmap load(IImageSource source, 
            int width, int height) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();         
        return decode(source, width, height, decodeOptions);
    }
    
    /**
     * Returns a cached bitmap at once when it is large enough. Otherwise it returns null and the
     * result arrives through the callback.
     */
    public Bitmap loadAsync(
            IImageSource source, int requestId, 
            int _width, int _height, int extra, LoadCallback callback) {
        LoadRequest request;
        Bitmap bitmap;
        synchronized (failedIds) {
            this.failedIds.delete(requestId);
        }
        bitmap = null;
        request = null;
        
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                // recycle deferred bitmaps
                for (int i = pendingRecycle.size() - 1; i >= 0; --i) {
                    // Recycled under the cache lock, so no other thread can change the list
                    // meanwhile.
                    Bitmap pendingBitmap = pendingRecycle.remove(i);                
                    pendingBitmap.recycle();
                }
                // getBitmap also pins the source, and it stays pinned until unpinned through the
                // cache.
                bitmap = bitmapCache.getBitmap(source);
                if (bitmap != null)
                {
                    request = bitmapRequests.get(bitmap);
                    assert (request != null);
                }
            }
        }
        // A cached bitmap is reused only if its request was at least as large on both sides. A
        // 400x300 result serves a 200x150 request, but an 800x600 request is queued.
        if (bitmap != null && 
             request != null &&
             request._width >= _width  &&
             request._height >= _height) {
            return bitmap;
        }
        
        synchronized (requestQueue) {
            LoadRequest existing = null;
            // Keeps the last match by reference. It may be the head that is decoding now, because
            // the worker removes it only after the callbacks.
            for (LoadRequest existingTest : requestQueue) {
                if (existingTest.source == source) {
                    existing = existingTest;
                }                
            }
            // A match with the same callback and size is not queued again. Any other case appends
            // a new request, even when one for the same source is already waiting.
            if (existing != null &&
                    existing.callback == callback && 
                    existing._width == _width &&
                    existing._height == _height) {
                // reuse
                callback.onReuse(source, requestId, extra);
            } else {
                LoadRequest req = new LoadRequest();
                req.source = source;
                req.requestId = requestId;
                req._width = _width; 
                req._height = _height; 
                req.extra = extra;
                req.callback = callback;
                requestQueue.addLast(req);
            }
            // Wakes the worker if it is waiting on the empty queue.
            requestQueue.notifyAll();
        }
        return null;
    }
    
    class WorkerThread extends Thread 
    {
        @Override
        public void run() {
            while (running) {
                LoadRequest req = null;
                BitmapFactory.Options options = null;
                synchronized (requestQueue) {
                    // The head is only peeked, so loadAsync's duplicate check still sees it during
                    // decoding. It is removed after the callbacks.
                    if (!requestQueue.isEmpty()) {
                        req = requestQueue.getFirst();
                        options = new BitmapFactory.Options();
                        // Published under the queue lock so clear can cancel this decode.
                        currentOptions = options; 
                    }
                    else {
                        try {
                            // An interrupt is swallowed; the loop then re-checks running.
                            requestQueue.wait();
                        } catch (InterruptedException e) {}    
                    }
                }
                if (req != null) {                    
                    Bitmap bitmap = null;
                    Throwable error = null;
                    try {
                        // Decoding runs outside both locks, so loadAsync and clear are not blocked
                        // meanwhile.
                        bitmap = decode(req.source, 
                                req._width, req._height, options);
                    } catch (Throwable e) {
                        error = e;
                    }

                    if (bitmapCache != null) {
                        synchronized (bitmapCache) {
                            // wait() releases the cache monitor until resume calls notifyAll.
                            try {
                                // stop if paused
                                if (paused)
                                    bitmapCache.wait();
                                if (bitmap != null) {
                                    // A bitmap this replaces is deferred to pendingRecycle rather
                                    // than recycled here.
                                    bitmapCache.put(req.source, bitmap, pendingRecycle);
                                    // Links the bitmap to this request for the size check in
                                    // loadAsync.
                                    bitmapRequests.remove(bitmap);
                                    bitmapRequests.put(bitmap, req);
                                }
                                // release bitmaps on the handler's thread
                                _handler.post(new Runnable() {                                    
                                    @Override
                                    public void run() {
                                        // recycle deferred bitmaps
                                        synchronized (bitmapCache) {                                    
                                            // Runs on the handler's thread. It takes the cache
                                            // lock so it does not race the worker or loadAsync
                                            // over the list.
                                            for (int i = pendingRecycle.size()-1; i >= 0; --i) {
                                                Bitmap pendingBitmap = pendingRecycle.remove(i);                
                                                pendingBitmap.recycle();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // An interrupted wait lands here and the bitmap is not cached,
                                // though onLoaded below still reports it.
                                if (DebugFlags.DEBUG)
                                    e.printStackTrace();
                            }
                        }
                    }
                    
                    // A null bitmap without an exception also counts as failure, and onError then
                    // gets a null error.
                    if (error == null && bitmap != null) {
                        // when dispatching the result, request is already in cache
                        req.callback.onLoaded(req.source, req.requestId, req.extra, bitmap);
                    } else {
                        // Recorded before onError, so isFailed already reports true inside the
                        // callback.
                        synchronized (failedIds) {
                            failedIds.append(req.requestId, true);
                        }
                        req.callback.onError(req.source, req.requestId, req.extra, error);
                    }

                    synchronized (requestQueue) {
                        // Only now can a later request for this source avoid matching the finished
                        // one.
                        requestQueue.removeFirst();
                        currentOptions = null; 
                    }
                }
            }
            // Once running is false, remaining cached bitmaps are drained and recycled on the
            // handler's thread.
            if (bitmapCache != null)
            {
                bitmapCache.drainTo(pendingRecycle);
                bitmapRequests.clear();
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // recycle deferred bitmaps
                        for (int i = pendingRecycle.size() - 1; i >= 0; --i) {
                            Bitmap pendingBitmap = pendingRecycle.remove(i);
                            pendingBitmap.recycle();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the bounds first; readInfo throws when they are unavailable. It then picks a sample
     * size and retries with coarser sampling after each OutOfMemoryError.
     */
    protected Bitmap decode(IImageSource source,
            int _width, int _height, BitmapFactory.Options decodeOptions) {
        try {
            Bitmap bitmap = null;
            
            OutOfMemoryError oom = null;
            ImageInfo info = readInfo(source);

            if (info != null) {
                int sampleSize = 1;
                // Sampling applies only when the image is larger on both sides. A 2000x1500 image
                // for 500x500 gives min(4, 3) = 3, while 2000x400 keeps 1.
                if (info != null && _width > 0 && _height > 0) {
                    if (info.w > _width && info.height > _height) {
                        int sizeRatioW = info.w / _width;
                        int sizeRatioH = info.height / _height;
                        sampleSize = Math.min(sizeRatioW, sizeRatioH);
                    }
                }
                
                boolean loop = true;
                // Up to 12 attempts, each reopening the stream. After an OutOfMemoryError the
                // sample size grows by one: 3, 4, 5 and so on. The first attempt that returns ends
                // the loop.
                for (int trial = 0; loop && trial < 12; ++trial) {
                    InputStream is = source.openStream();
                    try {
                        decodeOptions.inSampleSize = sampleSize;
                        // These carry the target size into the EMF and PICT paths of decodeStream.
                        decodeOptions.outWidth = _width;
                        decodeOptions.outHeight = _height;
                        bitmap = decodeStream(is, decodeOptions, source.getMimeType());
                        loop = false;
                    } catch (OutOfMemoryError e) {
                        oom = e;
                    } finally {
                        is.close();
                    }
                    ++sampleSize;
                }
                // Rethrows the last OutOfMemoryError only when no bitmap came back.
                if (bitmap == null && oom != null) {
                    throw oom;
                }
            }
            return bitmap;
        } catch (Throwable t) {
            // checked exceptions are passed on without being declared
            throw BitmapLoader.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Opens the stream even on a cache hit and closes it unread. On a miss it runs a bounds-only
     * decode. Any width or height of -1 raises a plain Exception.
     */
    public ImageInfo readInfo(IImageSource source) throws Exception 
    {
        InputStream is = source.openStream(); 
        assert (is != null);
        ImageInfo info;
        synchronized (sourceInfoCache) {
            info = sourceInfoCache.get(source);
        }
        if (info != null && is != null) {
            is.close();
        }
        if (info == null && is != null) {             
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The -1 preset marks a bounds read that filled nothing, which the check below
                // turns into an exception.
                options.outWidth = -1;
                decodeStream(is, options, source.getMimeType());
                // On the EMF and PICT paths outMimeType is not set by the code, so mimeType stays
                // unset.
                info = new ImageInfo(options.outWidth, options.outHeight, options.outMimeType);
            } finally {
                is.close();
            }
        }
        if (info == null || info.w == -1 || info.height == -1) {
            throw new Exception("Image info can not be loaded!");
        }
        else {
            synchronized (sourceInfoCache) {
                sourceInfoCache.put(source, info);
            }
        }
        return info;
    }

    /**
     * Any bitmap this replaces for the source is deferred to pendingRecycle.
     */
    public void cache(IImageSource source, Bitmap bitmap) {
        synchronized (bitmapCache) {
            bitmapCache.put(source, bitmap, pendingRecycle);
        }
    }

    /**
     * Also pins the source in the cache.
     */
    public Bitmap getCached(IImageSource source) {
        Bitmap bitmap;
        synchronized (bitmapCache) {
            bitmap = bitmapCache.getBitmap(source);
        }
        return bitmap;
    }
    
    /**
     * The evicted bitmap is recycled at once.
     */
    public void evict(IImageSource source) {
        synchronized (bitmapCache) {
            bitmapCache.remove(source);         
        }                       
    }

    /**
     * Reports cancellation through the mCancel flag of the options the decode uses.
     */
    static class CancelableDecoder extends ConverterContext 
    {
        
        private BitmapFactory.Options options;
        
        public CancelableDecoder(Context context, BitmapFactory.Options options) {
            super(context);
            this.options = options;
        }

        @Override
        public boolean isCanceled() {
            return options.mCancel;
        }
    }
    
    /**
     * Options of the decode in flight on the worker, or null. Guarded by requestQueue's monitor.
     */
    BitmapFactory.Options currentOptions = null;
    
    /**
     * Cancels the decode in flight, recycles cached and deferred bitmaps and forgets failures.
     * Queued requests stay.
     */
    public void clear() {        
        synchronized (requestQueue) {
            if (currentOptions != null)
                currentOptions.mCancel = true;                  
        }
        if (bitmapCache != null) {
            synchronized (bitmapCache) 
            {
                bitmapCache.clear();
                bitmapRequests.clear();
                // recycle deferred bitmaps
                for (int i = pendingRecycle.size() - 1; i >= 0; --i) {
                    Bitmap pendingBitmap = pendingRecycle.remove(i);                
                    pendingBitmap.recycle();
                }
            }
        }
        synchronized (failedIds) {
            failedIds.clear();
        }
    }
    
    /**
     * The worker loop runs while this is true. volatile makes a change from another thread visible
     * to it.
     */
    volatile boolean running = true;
    WorkerThread workerThread = null;

    /**
     * True only if the id's last async load failed and neither loadAsync nor clear has reset it
     * since.
     */
    public boolean isFailed(int requestId) {
        synchronized (failedIds) {
            return failedIds.get(requestId, false);
        }
    }
        
}
