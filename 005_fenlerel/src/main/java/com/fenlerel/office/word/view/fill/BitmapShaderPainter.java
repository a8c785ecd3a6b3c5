/*
 * Paints bitmap content for shapes. It asks the PageCanvas for image shaders, or draws an image
 * stretched over a path's bounds, and looks up the image source for the given id in the
 * DocumentModel on every call. The same bitmaps list and image callback go with each shader
 * request. recycleBitmaps recycles and clears whatever that list holds, so it belongs after
 * shaders made from those bitmaps are no longer drawn.
 */
package com.fenlerel.office.word.view.fill;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.loader.ImageCallback;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.render.OwnedTextPaint;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;

public class BitmapShaderPainter {
    /**
     * Passed by reference into every canvas.createShader call; only recycleBitmaps empties it.
     */
    protected ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    protected Matrix matrix = new Matrix();

    protected ImageCallback imageProvider;
    
    protected DocumentModel _wordDocument; 

    public BitmapShaderPainter(
    		DocumentModel wordDocument, 
    		ImageCallback imageProvider) {
        this.imageProvider = imageProvider;
        _wordDocument = wordDocument;
    }

    /**
     * Unscaled variant that forwards null for both scale dimensions.
     */
    protected Shader createBitmapShader(PageCanvas canvas, int imageId, int scaleTopLeft) {
    	return createScaledBitmapShader(canvas, imageId, scaleTopLeft, null, null);
    }
    
    protected Shader createScaledBitmapShader(PageCanvas canvas, int imageId, int scaleTopLeft,
    		Integer scaleWidth, Integer scaleHeight) {
    	return canvas.createShader(_wordDocument.acquireImageSource(imageId), imageId, scaleTopLeft, scaleWidth, scaleHeight, bitmaps, imageProvider);
    }

	protected void drawImage(int imageId, int scaleTopLeft, boolean drawInBounds, PdfPath2 path,
			double leftPad, double topPad, double rightPad, double bottomPad, PageCanvas canvas, OwnedTextPaint paint) {
		// With drawInBounds the bounds come straight from the path; otherwise they are measured
		// through canvas.mapMatrix(matrix), which is why the canvas matrix is cleared before
		// drawing, so the destination is not transformed twice.
		RectF pathBounds = VectorRenderer.computePathBounds(
				drawInBounds ? null : canvas.mapMatrix(matrix),
						path);
		IImageSource is = _wordDocument.acquireImageSource(imageId);
		// Source rectangle in unit fractions of the image: pads 0.1, 0, 0.2, 0 give (0.1, 0, 0.8,
		// 1), cropping 10% on the left and 20% on the right.
		RectF srcRectF = new RectF((float)leftPad, (float)topPad, 1 - (float)rightPad, 1 - (float)bottomPad);
		RectF dstRectF = new RectF(pathBounds.left, pathBounds.top, pathBounds.right, pathBounds.bottom);
		canvas.save();
		canvas.fillPath(path);
		if (!drawInBounds)
			canvas.setMatrix(null);
		canvas.drawImage(is, imageId, scaleTopLeft, srcRectF, dstRectF, paint, imageProvider);
		canvas.restore();
	}

	public final ImageCallback getImageProvider() {
        return imageProvider;
    }

    public void recycleBitmaps() {
        // Walks from the end so each remove takes the tail; null and already recycled entries are
        // dropped without a recycle call.
        for (int i = bitmaps.size() - 1; i >= 0; i--) {
            Bitmap b = bitmaps.remove(i);
            if (b != null && !b.isRecycled())
                b.recycle();
        }
    }

    /**
     * @param imageProvider the imageProvider to set
     */
    public void setImageProvider(ImageCallback imageProvider) {
        this.imageProvider = imageProvider;
    }
}
