/*
 * Decodes images stored in temporary files into bitmaps for drawing shapes, either queued for a
 * background thread or at once on the caller's thread. enqueue records a LoadTask for each shape,
 * and a newer request replaces a pending one. startLoading starts a LoaderThread, and processQueue
 * drains the list from the head. Each task probes the image size once, picks a subsample factor
 * for its target bounds and hands the decoded bitmap to its callback. The task list is the shared
 * state, and each method that touches it locks the list itself. Metafiles and PICT images use
 * their own decoders, and the static helpers read an image's pixel size without queueing.
 */
package com.fenlerel.office.excel.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.fenlerel.mfconverter.MetafileConverter;
import com.fenlerel.mfconverter.MfFontLoader;
import com.fenlerel.pictFormat.PictDecoder;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ImageLoadQueue {
    private TempFileManager2 tempFiles = null;
    private ArrayList<LoadTask> tasks = new ArrayList<>();
    private Context context = null;
    /**
     * Set while processQueue runs; startLoading checks it so it does not start a second thread
     * while one is draining the list.
     */
    private boolean loading = false;

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public ImageLoadQueue(Context context, TempFileManager2 tempFiles) {
        this.tempFiles = tempFiles;
        this.context = context;
    }

    public void startLoading() {
        // Tasks enqueued while a thread is already draining are still handled, because
        // processQueue re-checks taskCount after each task.
        if (!this.loading && taskCount() > 0) {
            new LoaderThread().start();
        }
    }

    /**
     * Requests that lack an image entry, a file name, bounds or a callback are dropped without
     * notice.
     */
    protected void enqueue(DrawingShape shape, DrawingContext.ImageEntry imageReference, Rect bounds, BitmapCallback callback) {
        synchronized (this.tasks) {
            if (imageReference != null) {
                if (imageReference.fileName != null && bounds != null && callback != null) {
                    // Drop any pending task for the same shape
                    int count = this.tasks.size();
                    int i = 0;
                    while (i < count) {
                        LoadTask t = this.tasks.get(i);
                        // Shapes are matched by reference. After a removal the index is not
                        // advanced, because the following tasks shift down one place.
                        if (t != null && t.shape == shape) {
                            this.tasks.remove(i);
                            count--;
                        } else {
                            i++;
                        }
                    }
                    LoadTask t2 = new LoadTask(this.context, shape, imageReference, bounds, callback);
                    this.tasks.add(t2);
                }
            }
        }
    }

    /**
     * Decodes on the calling thread and bypasses the queue, so if a bitmap is produced the
     * callback fires before this returns.
     */
    protected void loadNow(DrawingShape shape, DrawingContext.ImageEntry imageReference, Rect bounds, BitmapCallback callback) {
        if (imageReference != null && imageReference.fileName != null && bounds != null && callback != null) {
            LoadTask t = new LoadTask(this.context, shape, imageReference, bounds, callback);
            t.load(this.tempFiles);
        }
    }

    /**
     * Indexes outside the list are ignored.
     */
    protected void removeTask(int taskIdx) {
        synchronized (this.tasks) {
            if (taskIdx >= 0) {
                try {
                    if (taskIdx < this.tasks.size()) {
                        this.tasks.remove(taskIdx);
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }

    /**
     * Returns null for an index outside the list.
     */
    protected LoadTask getTask(int taskIdx) {
        LoadTask loadTask = null;
        synchronized (this.tasks) {
            if (taskIdx >= 0) {
                try {
                    if (taskIdx < this.tasks.size()) {
                        loadTask = this.tasks.get(taskIdx);
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
        return loadTask;
    }

    protected int taskCount() {
        int size;
        synchronized (this.tasks) {
            size = this.tasks.size();
        }
        return size;
    }

    protected void clearTasks() {
        synchronized (this.tasks) {
            this.tasks.clear();
        }
    }

    /**
     * Synchronized on the queue object, so two loader threads process tasks one after the other
     * rather than together. Each pass takes the head, loads it and only then removes index 0, so a
     * task stays in the list while it loads.
     */
    synchronized void processQueue() {
        this.loading = true;
        try {
            int count = taskCount();
            if (count > 0) {
                do {
                    LoadTask task = getTask(0);
                    if (task != null) {
                        task.load(this.tempFiles);
                    }
                    removeTask(0);
                } while (taskCount() > 0);
            }
            this.loading = false;
        } catch (Throwable th) {
            this.loading = false;
            clearTasks();
        }
    }

    /**
     * Holds one decode request. The bounds are copied into the task's own Rect, so later changes
     * to the caller's Rect do not change the target size.
     */
    private static class LoadTask {
        DrawingContext.ImageEntry imageEntry = null;
        Rect bounds = new Rect();
        BitmapCallback callback = null;
        DrawingShape shape = null;
        Context context;

        protected LoadTask(Context context, DrawingShape shape, DrawingContext.ImageEntry imageReference, Rect bounds, BitmapCallback callback) {
            this.imageEntry = imageReference;
            this.bounds.set(bounds);
            this.callback = callback;
            this.shape = shape;
            this.context = context;
        }

        /**
         * Failures while decoding, including out-of-memory errors, are caught here: a garbage
         * collection is requested, the trace is printed and no callback is made. The stream and
         * the file are closed in finally whether or not decoding succeeded.
         */
        protected void load(TempFileManager2 tempFiles) {
            FileInputStream imageStream = null;
            RandomAccessFile raf = null;
            try {
                if (tempFiles == null || this.imageEntry == null || this.imageEntry.fileName == null) {
                    return;
                }
                raf = tempFiles.openFile(this.imageEntry.fileName);
                imageStream = new FileInputStream(raf.getFD());
                BitmapFactory.Options decodeOptions = computeDecodeOptions(this.imageEntry, tempFiles);
                Bitmap b = decodeImage(imageStream, decodeOptions, this.imageEntry.mimeType);
                if (b != null && this.callback != null) {
                    this.callback.onBitmapLoaded(b);
                }
            } catch (Throwable e) {
                System.gc();
                e.printStackTrace();
            } finally {
                try {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns true when decoding the header threw nothing, not when a size was found; if
         * BitmapFactory cannot read the header, outWidth keeps the -1 set here. A non-null stream
         * is closed before returning in both cases.
         */
        public boolean readBounds(InputStream inputStream, String mimeType, BitmapFactory.Options options) throws IOException {
            boolean bRet = false;
            if (inputStream != null && options != null) {
                try {
                    options.inJustDecodeBounds = true;
                    options.outWidth = -1;
                    decodeImage(inputStream, options, mimeType);
                    bRet = true;
                } catch (Throwable th) {
                    bRet = false;
                }
                inputStream.close();
            }
            return bRet;
        }

        /**
         * The original size is probed only while originalSize is null and is then cached there, so
         * later requests for the same entry skip the extra file read.
         */
        private BitmapFactory.Options computeDecodeOptions(DrawingContext.ImageEntry imageEntry, TempFileManager2 tempFiles) {
            boolean bFailed = false;
            RandomAccessFile raf = null;
            FileInputStream imageStream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                if (imageEntry.originalSize == null) {
                    try {
                        raf = tempFiles.openFile(this.imageEntry.fileName);
                        imageStream = new FileInputStream(raf.getFD());
                        if (readBounds(imageStream, this.imageEntry.mimeType, options)) {
                            imageEntry.originalSize = new Rect();
                            imageEntry.originalSize.top = 0;
                            imageEntry.originalSize.left = 0;
                            imageEntry.originalSize.bottom = options.outHeight;
                            imageEntry.originalSize.right = options.outWidth;
                        }
                        // Resetting this turns the options from a size probe into settings for a
                        // full decode.
                        options.inJustDecodeBounds = false;
                        try {
                            imageStream.close();
                            raf.close();
                        } catch (Throwable th) {
                        }
                    } catch (Throwable th2) {
                        try {
                            th2.printStackTrace();
                            try {
                                imageStream.close();
                                raf.close();
                            } catch (Throwable th3) {
                            }
                        } catch (Throwable th4) {
                            try {
                                imageStream.close();
                                raf.close();
                            } catch (Throwable th5) {
                            }
                            throw th4;
                        }
                        // A failed probe leaves inSampleSize at its default, so the image is
                        // decoded at full size.
                        bFailed = true;
                    }
                }
                int targetWidth = this.bounds.width();
                int targetHeight = this.bounds.height();
                if (!bFailed && imageEntry.originalSize != null) {
                    int originWidth = imageEntry.originalSize.width();
                    int originHeight = imageEntry.originalSize.height();
                    // Subsampling is used only when the image is larger than the target in both
                    // directions. It takes the smaller integer ratio, so neither side of the
                    // divided size ends up smaller than the target: 4000 x 3000 into 1000 x 1000
                    // gives min(4, 3) = 3, while 4000 x 800 gives 1. A target of zero width or
                    // height with a larger image makes the division throw, which load catches.
                    if (originWidth > targetWidth && originHeight > targetHeight) {
                        options.inSampleSize = Math.min(originWidth / targetWidth, originHeight / targetHeight);
                    } else {
                        options.inSampleSize = 1;
                    }
                }
                // The target size is left in outWidth and outHeight. The metafile branch of
                // decodeImage falls back to it when the frame is empty, and BitmapFactory writes
                // its own values into these fields when it decodes.
                options.outWidth = targetWidth;
                options.outHeight = targetHeight;
                return options;
            } catch (Throwable th6) {
                throw th6;
            }
        }

        // Metafiles and PICT images go through their own decoders, everything else through BitmapFactory
        private Bitmap decodeImage(InputStream inputStream, BitmapFactory.Options options, String mimeType) {
            Bitmap bitmap = null;
            if (mimeType != null) {
                if (mimeType.compareTo("application/emf") == 0 || mimeType.compareTo("windows/metafile") == 0) {
                    MetafileConverter mf = new MetafileConverter(inputStream);
                    Rect frame = mf.getBounds();
                    // A metafile frame of zero width or height keeps the target size already in
                    // the options, except in bounds-only mode, where the zero size is reported.
                    if (frame.width() != 0 && frame.height() != 0 || options.inJustDecodeBounds) {
                        options.outWidth = frame.width();
                        options.outHeight = frame.height();
                    }
                    // In bounds-only mode null is returned once the size is set, since readBounds
                    // uses only the options.
                    if (options.inJustDecodeBounds) {
                        return bitmap;
                    }
                    int outWidth = options.outWidth;
                    int outHeight = options.outHeight;
                    // The rendering size is divided by the sample factor: an 800 x 600 frame with
                    // inSampleSize 3 renders at 266 x 200.
                    if (options.inSampleSize > 1) {
                        outWidth /= options.inSampleSize;
                        outHeight /= options.inSampleSize;
                    }
                    // CancelableDecoder carries the options so the renderer can see a cancel
                    // request through isCanceled.
                    return mf.render(outWidth, outHeight, new CancelableDecoder(this.context, options));
                }
                if (mimeType.compareTo("image/pict") == 0) {
                    Rect pictSize = PictDecoder.readSize(inputStream);
                    if (pictSize != null) {
                        options.outWidth = pictSize.width();
                        options.outHeight = pictSize.height();
                    } else {
                        // A PICT whose size cannot be read is treated as 100 x 100.
                        options.outWidth = 100;
                        options.outHeight = 100;
                    }
                    if (!options.inJustDecodeBounds) {
                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        if (options.inSampleSize > 1) {
                            outWidth /= options.inSampleSize;
                            outHeight /= options.inSampleSize;
                        }
                        bitmap = PictDecoder.decode(inputStream, outWidth, outHeight);
                    }
                    return bitmap;
                }
            }
            // Any other or missing MIME type is decoded by BitmapFactory, which returns no bitmap
            // in bounds-only mode.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            return bitmap;
        }
    }

    static class CancelableDecoder extends MfFontLoader {
        private BitmapFactory.Options options = null;

        public CancelableDecoder(Context context, BitmapFactory.Options opts) {
            super(context);
            this.options = opts;
        }

        public boolean isCanceled() {
            // mCancel is the flag that BitmapFactory.Options.requestCancelDecode sets.
            return this.options.mCancel;
        }
    }

    private class LoaderThread extends Thread {
        public LoaderThread() {
        }

        @Override
        public void run() {
            // Throwables from processQueue are discarded, so the thread simply ends.
            try {
                ImageLoadQueue.this.processQueue();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Returns the pixel size of a metafile or PICT image as a Rect anchored at the origin. Any
     * other or null MIME type, or a failure while reading, gives the 500 x 500 default, and a PICT
     * whose size cannot be read gives 100 x 100.
     */
    public static Rect getImageSize(RandomAccessFile raf, String mimeType) {
        FileInputStream imageStream = null;
        Rect bounds = new Rect(0, 0, 500, 500);
        try {
            imageStream = new FileInputStream(raf.getFD());
            if (mimeType != null) {
                if (mimeType.compareTo("application/emf") == 0 || mimeType.compareTo("windows/metafile") == 0) {
                    MetafileConverter mf = new MetafileConverter(imageStream);
                    Rect bounds2 = mf.getBounds();
                    bounds.right = bounds2.width();
                    bounds.bottom = bounds2.height();
                } else if (mimeType.compareTo("image/pict") == 0) {
                    Rect pictSize = PictDecoder.readSize(imageStream);
                    if (pictSize != null) {
                        bounds.right = pictSize.width();
                        bounds.bottom = pictSize.height();
                    } else {
                        bounds.right = 100;
                        bounds.bottom = 100;
                    }
                }
            }
            try {
                imageStream.close();
            } catch (Throwable th) {
            }
        } catch (Throwable th2) {
            try {
                imageStream.close();
            } catch (Throwable th3) {
            }
        }
        return bounds;
    }

    /**
     * Works like getImageSize, but other MIME types are probed with BitmapFactory in bounds-only
     * mode. If the header cannot be read, the width comes back as the -1 preset into outWidth. An
     * exception thrown by the probe leaves the 500 x 500 default.
     */
    public static Rect getImageSizeDecoding(RandomAccessFile raf, String mimeType) {
        FileInputStream imageStream = null;
        Rect bounds = new Rect(0, 0, 500, 500);
        try {
            imageStream = new FileInputStream(raf.getFD());
            if (mimeType != null) {
                if (mimeType.compareTo("application/emf") == 0 || mimeType.compareTo("windows/metafile") == 0) {
                    MetafileConverter mf = new MetafileConverter(imageStream);
                    Rect bounds2 = mf.getBounds();
                    bounds.right = bounds2.width();
                    bounds.bottom = bounds2.height();
                } else if (mimeType.compareTo("image/pict") == 0) {
                    Rect pictSize = PictDecoder.readSize(imageStream);
                    if (pictSize != null) {
                        bounds.right = pictSize.width();
                        bounds.bottom = pictSize.height();
                    } else {
                        bounds.right = 100;
                        bounds.bottom = 100;
                    }
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    try {
                        options.inJustDecodeBounds = true;
                        options.outWidth = -1;
                        BitmapFactory.decodeStream(imageStream, null, options);
                        bounds.bottom = options.outHeight;
                        bounds.right = options.outWidth;
                    } catch (Throwable th) {
                    }
                }
            }
            try {
                imageStream.close();
            } catch (Throwable th2) {
            }
        } catch (Throwable th3) {
            try {
                imageStream.close();
            } catch (Throwable th4) {
            }
        }
        return bounds;
    }
}
