/*
 * Renders a chart on demand into an image file and serves that file as an image source.
 * openInputStream starts a ChartImageLoader for the chart's XLSX and XML sources, then waits on
 * this object's monitor until setImageFilePath stores a path or a null failure, and opens the
 * file. Later calls reuse the stored path. Both methods synchronize on the instance, so the path,
 * the failure flag and the loader only change under that lock.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.content.Context;
import android.util.Log;

import com.fenlerel.office.ChartImageLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ChartImage implements IImageSource, ChartImageLoader.Listener {

    protected String _imageFilePath = null;
    protected String _xmlFile;
    protected String _xlsxFile;
    protected ImageInfo _imgInfo;
    protected boolean _loadFailed = false;
    protected transient ChartImageLoader chartLoader = null;
    /**
     * The reference is weak, so a held chart does not keep its Context alive. It is transient, so
     * it is null after deserialization until setContext restores it.
     */
    protected transient WeakReference<Context> contextRef;
    private static final long serialVersionUID = 1024320614609980250L;

    public ChartImage(Context context, String xmlFile, String xslxFile, int width, int height) {
        contextRef = new WeakReference<Context>(context);
        _xmlFile = xmlFile;
        _xlsxFile = xslxFile;
        _imgInfo = new ImageInfo(width, height, "PNG");
    }

    @Override
    public synchronized InputStream openInputStream() {
        // Stays null, and null is returned, when the context is gone, a load has failed, the
        // request is refused or any exception is thrown.
        FileInputStream fis = null;
        Context context = contextRef.get();
        if (context != null && !_loadFailed) {
            try {
                if (_imageFilePath != null) {
                    fis = new FileInputStream(_imageFilePath);
                } else {
                    chartLoader = new ChartImageLoader(this);
                    chartLoader.init(context);
                    // A refused request does not set _loadFailed, so the next call creates a fresh
                    // loader and tries again.
                    if (!chartLoader.requestImage(context, _xlsxFile, _xmlFile, _imgInfo.w, _imgInfo.h)){
                        // prepare failed
                        chartLoader.release(context);
                        chartLoader = null;
                    } else {
                        // blocks until setImageFilePath delivers the rendered image
                        while (_imageFilePath == null && !_loadFailed) {
                            // wait releases the monitor so the synchronized setImageFilePath can
                            // run; the loop re-checks both fields after spurious wakeups.
                            wait();
                        }
                        if (_imageFilePath != null) {
                            fis = new FileInputStream(_imageFilePath);
                        }
                    }
                }
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    // Restores the interrupt status that wait cleared when it threw.
                    Thread.currentThread().interrupt();
                }
                if (chartLoader != null) {
                    chartLoader.release(context);
                    chartLoader = null;
                }
                Log.e("ChartImage", "Failed to open chart image", ex);
            }
        }

        return fis;
    }

    @Override
    public String getMimeType() {
        return _imgInfo.mimeType;
    }

    public synchronized void setImageFilePath(String imgFilePath) {
        Context context = contextRef.get();
        if (context != null && chartLoader != null) {
            chartLoader.release(context);
        }
        chartLoader = null;
        _imageFilePath = imgFilePath;
        // A null path marks the load as failed, which ends the wait loop and makes later
        // openInputStream calls return null without retrying.
        _loadFailed = imgFilePath == null;
        notifyAll();
    }

    public void setContext(Context context) {
        // Only fills a missing reference, as after deserialization; an existing reference is left
        // as it is.
        if (contextRef == null) {
            contextRef = new WeakReference<Context>(context);
        }
    }

    public ImageInfo getImageInfo() {
       return _imgInfo;
    }
}
