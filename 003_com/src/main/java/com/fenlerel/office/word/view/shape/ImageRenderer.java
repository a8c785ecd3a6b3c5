package com.fenlerel.office.word.view.shape;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.HostedTextPaint;

import java.util.ArrayList;

/**
 * Draws document images and builds image shaders. Bitmaps gathered in bitmaps are held until
 * recycleBitmaps.
 */
public class ImageRenderer
{
    /**
     * Word document for pictures loading.
     */
    protected DocumentModel _wordDocument;
    
    /**
     * Matrix needed for image rendering.
     */
    protected Matrix matrix = new Matrix();
    
    /**
     * Resulted bitmaps (filled image and preset pattern gradient).
     */
    protected ArrayList<Bitmap> bitmaps;
    protected BitmapLoader.LoadCallback imageCache;
    
    public ImageRenderer(DocumentModel _wordDocument, BitmapLoader.LoadCallback imageCache)
    {
        super();
        this.bitmaps = new ArrayList<Bitmap>();
        this.imageCache = imageCache;
        this._wordDocument = _wordDocument;
    }
    
    /**
     * Obtain the image shader and perform scaling
     * @param canvas canvas where will be performed shader scaling
     * @param flags the image's index in the document
     * @param data passed on with the load request
     * @return the shader
     */
    protected Shader createShader(DrawingCanvas canvas, int flags, int data)
    {
        return createScaledShader(canvas,  flags,  data, null, null);
    }
        
    /**
     * Obtain the image shader and perform scaling
     * @param canvas canvas where will be performed shader scaling
     * @param flags the image's index in the document
     * @param data passed on with the load request
     * @param forceWidth obtain Shader having the width ensured
     * @param forceHeight obtain Shader having the height ensured 
     * @return the shader
     */
    protected Shader createScaledShader(DrawingCanvas canvas, int flags, int data, Integer forceWidth, Integer forceHeight)
    {
        IImageSource res = _wordDocument.acquireImageSource(flags);
        // The bitmaps list is handed to the canvas so bitmaps it creates for the shader can be
        // freed by recycleBitmaps.
        return canvas.createShader(res, flags, data, forceWidth, forceHeight, bitmaps, imageCache);        
    }

    /**
     * Draw the picture.
     * @param flags the image's index in the document
     * @param data passed on with the load request
     * @param transform should the transform be ignored 
     * @param b path of the bounding rectangle of this picture
     * @param cropLeft crop value
     * @param cropTop crop value
     * @param cropRight crop value
     * @param cropBottom crop value
     * @param canvas to draw on
     */
    protected void drawImage(int flags, int data, boolean transform, PdfPath b,    
            double cropLeft, double cropTop, double cropRight, double cropBottom, 
            DrawingCanvas canvas, HostedTextPaint paint)
    {
        // When the transform is ignored, bounds are computed with the canvas's current mapping, so
        // they still line up after the matrix is reset below.
        RectF bounds = ShapeRenderer.computeBounds(transform ? null : canvas.mapMatrix(matrix), b);
        IImageSource res = _wordDocument.acquireImageSource(flags);
        
        // Crops are fractions of the source, e.g. cropLeft 0.1 and cropRight 0.2 give a source x
        // range of 0.1 to 0.8.
        final RectF srcBounds = new RectF((float)cropLeft, (float)cropTop, ((float)1 - (float)cropRight), ((float)1 - (float)cropBottom));
        RectF dstBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        
        // save and restore keep the path fill and the matrix reset from affecting later drawing.
        canvas.save();
        canvas.fillPath(b);
        if (!transform)
            canvas.setMatrix(null);
        canvas.drawImageRegion(res, flags, data, srcBounds, dstBounds, paint, imageCache);
        canvas.restore();
    }

    public void setImageCache(BitmapLoader.LoadCallback imageCache)
    {
        this.imageCache = imageCache;
    }
    
    public final BitmapLoader.LoadCallback getImageCache()
    {
        return imageCache;
    }
    
    public void recycleBitmaps()
    {
        // recycle the bitmaps to free memory
        for (int i = bitmaps.size() - 1; i >= 0; i--)
        {
            Bitmap bm = bitmaps.remove(i);
            if (bm == null)
                continue;                
            if (bm.isRecycled())
                continue;                    
            bm.recycle();
        }
    }
}
