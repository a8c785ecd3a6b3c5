/*
 * Paints one Drawing onto a DrawingCanvas in one of four ways. It draws a cropped, rotated image
 * when the document returns an image source for the drawing's IMAGE_ID, and a grey placeholder
 * when it does not. It draws a red-crossed frame when the image branch throws, and a solid black
 * box for paragraph-anchored drawings or once disable() has been called. drawAt and drawScaledAt
 * both save and position the canvas, then hand over to drawImageFull. drawImageFull works from 0,0
 * and ends with the restore that pairs with that save.
 */
package com.fenlerel.office.word.view.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fenlerel.office.image.BitmapLoader.LoadCallback;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

/**
 * Paints a drawing's image, chart image or a placeholder box on a DrawingCanvas, in the drawing's
 * own pixel space starting at 0,0.
 */
public class DrawingPainter
{
	/**
	 * Load callback passed to every drawImageRegion call; it can be replaced at any time through
	 * setCallback.
	 */
	protected LoadCallback callback;
	protected DocumentModel _wordDocument;
	/**
	 * Written only by disable(), which sets it to true, so after that call every drawing is
	 * painted as a black box.
	 */
	protected boolean disabled;

	public DrawingPainter(DrawingCanvas canvas_, DocumentModel wordDocument_, LoadCallback callback_)
	{
		callback = callback_;
		_wordDocument = wordDocument_;
	}

    /**
     * Moves the origin to x, y and paints at scale 1. The drawing's stored rotation still applies,
     * and a paragraph anchor selects the black box. The save here is undone by the restore at the
     * end of drawImageFull.
     */
    public void drawAt(int x, int y, Drawing drawing, int page, DrawingCanvas canvas, boolean anchorInParagraph)
    {
		canvas.save();
		canvas.translate(x, y);
		drawImage(drawing, page, canvas, anchorInParagraph,1.0f);
    }

    public void drawScaledAt(int x, int y, Drawing drawing, int page, DrawingCanvas canvas, float scale, boolean anchorInParagraph)
    {
		canvas.save();
		canvas.scale(scale, scale);
		// Because the scale is applied first, the translation is in drawing pixels. For x = 200,
		// scale 2 and a left bound of 30 pixels, the shift is 100 - 30 = 70, so local 30 lands at
		// device 2 * (70 + 30) = 200 and the bounds corner sits at x, y. Anchored drawings use
		// their offset instead of the bounds corner.
		if (!anchorInParagraph)
			canvas.translate(x / scale - canvas.emuToPixels(drawing.getBoundsLeft()), y / scale - canvas.emuToPixels(drawing.getBoundsTop()));
		else
			canvas.translate(x / scale - canvas.emuToPixels(drawing.getOffsetX()), y / scale - canvas.emuToPixels(drawing.getOffsetY()));
		// The anchor flag is passed here as noRotation and false as the anchor, so a scaled
		// anchored drawing is painted as its image without rotation rather than as a black box.
		drawImageFull(drawing, page, canvas, false, scale,anchorInParagraph);
    }

    private void drawImage(Drawing drawing, int page, DrawingCanvas canvas, boolean anchorInParagraph,float scale)
    {
		drawImageFull(drawing, page, canvas, anchorInParagraph, scale,false);
    }

    /**
     * Precondition: the caller has saved the canvas, because this method ends with
     * canvas.restore(), which also discards the rotation applied below.
     */
    private void drawImageFull(Drawing drawing, int page, DrawingCanvas canvas, boolean anchorInParagraph,float scale,boolean noRotation)
    {
		canvas.paint.setAntiAlias(true);
		canvas.paint.setColor(Color.WHITE);
		// WIDTH and HEIGHT are read in EMU and cast with no null check, so both properties must be
		// present. They become whole pixels by truncation of the converted value.
		int cx = ((IntProperty)drawing.getProperty(DrawingProperties.WIDTH)).getValue();
		int cy = ((IntProperty)drawing.getProperty(DrawingProperties.HEIGHT)).getValue();
		int w = (int)canvas.emuToPixels(cx);
		int h = (int)canvas.emuToPixels(cy);

        if ((anchorInParagraph) || (disabled))
        {
            //fill with black
            canvas.paint.setColor(Color.BLACK);
            canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRectF(new RectF(0, 0, w, h), canvas.paint);
		}
        else
        {
            try
            {
                IImageSource texture = null;

                IntProperty imgId = (IntProperty)drawing.getProperty(DrawingProperties.IMAGE_ID);
                // With no IMAGE_ID there is no image: the drawings the importers build carry no
                // chart files, so the placeholder is drawn.
                int img = imgId != null ? imgId.getValue() : -1;

                if (imgId != null)
                    texture = _wordDocument.acquireImageSource(img);

                // A null source, whether from a missing IMAGE_ID or from acquireImageSource, falls
                // through to the grey placeholder.
                if(texture != null)
                {
                    IntProperty left = (IntProperty)drawing.getProperty(DrawingProperties.CROP_LEFT);
                    IntProperty top = (IntProperty)drawing.getProperty(DrawingProperties.CROP_TOP);
                    IntProperty right = (IntProperty)drawing.getProperty(DrawingProperties.CROP_RIGHT);
                    IntProperty bottom = (IntProperty)drawing.getProperty(DrawingProperties.CROP_BOTTOM);

                    // Crop values are in units of 1/100000 of the image. CROP_LEFT 25000 gives
                    // srcRect.left 0.25 and CROP_RIGHT 10000 gives srcRect.right 0.9, so the
                    // region passed on is a fraction of the image, not pixels.
                    final float ratio = 100000.0f;

                    // Defaults to the whole image; each crop side that is absent keeps its 0 or 1
                    // edge.
                    RectF srcRect = new RectF(0,0, 1, 1);
                    if (left != null ||  top != null || right != null || bottom != null)
                    {
                        if (left != null)
                            srcRect.left = left.getValue()/ratio;
                        if (top != null)
                            srcRect.top = top.getValue()/ratio;
                        if (right != null)
                            srcRect.right = 1 - right.getValue()/ratio;
                        if (bottom != null)
                            srcRect.bottom = 1 - bottom.getValue()/ratio;
                    }

                    // Rotates by the ROTATION value, or 0 when it is absent, about the centre of
                    // the drawing's bounds converted to pixels, in the same space drawScaledAt
                    // translates into.
                    if (!noRotation) {
						DoubleProperty rot = (DoubleProperty)drawing.getProperty(DrawingProperties.ROTATION);
						float Rotation = rot != null ? (float)rot.getValue() : 0.0f;

						float[] points = new float[] {
								canvas.emuToPixels(drawing.getBoundsLeft()) + (canvas.emuToPixels(drawing.getBoundsWidth()) / 2f),
								canvas.emuToPixels(drawing.getBoundsTop()) + (canvas.emuToPixels(drawing.getBoundsHeight()) / 2f)
						};
                        canvas.rotate(Rotation, points[0], points[1]);
                    }

                    // The image always fills 0,0 to w,h; only the srcRect fraction of the source
                    // is stretched into it.
                    canvas.drawImageRegion(texture, img, page, srcRect, new RectF(0,0,w,h), canvas.paint, callback);
                }
                else
                {
                    drawPlaceholder(w, h, canvas);
                }
            }
            catch (Exception e)
            {
                // Any exception in the image branch is printed in debug builds. With Java
                // assertions enabled, assert(false) throws AssertionError before the red-cross
                // frame is drawn.
                if(DebugFlags.debug)
                    e.printStackTrace();
                assert(false);
                drawErrorPlaceholder(w, h, canvas);
            }
		}

		canvas.restore();
    }

    /**
     * Draws a black hairline frame, fills the same rectangle grey, then draws the canvas's bitmap
     * at the origin over it.
     */
    protected void drawPlaceholder(int w, int h, DrawingCanvas canvas)
    {
		//placeholder
		Bitmap placeholderB = canvas.getBitmap();
		canvas.paint.setColor(Color.BLACK);
		canvas.paint.setStyle(Paint.Style.STROKE);
		canvas.paint.setStrokeWidth(0);
		canvas.drawRectF(new RectF(0, 0, w, h), canvas.paint);
		canvas.paint.setColor(0xFFD8D8D8);
		canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRectF(new RectF(0, 0, w, h), canvas.paint);
		canvas.drawBitmap(placeholderB, 0, 0, canvas.paint);
    }

    /**
     * Draws a black hairline frame with two red diagonals of width 10 from corner to corner, and
     * leaves the shared paint red with width 10.
     */
    protected void drawErrorPlaceholder(int w, int h, DrawingCanvas canvas)
    {
		//placeholder
		//draw with red cross
		canvas.paint.setColor(Color.BLACK);
		canvas.paint.setStyle(Paint.Style.STROKE);
		canvas.paint.setStrokeWidth(0);
		canvas.drawRectF(new RectF(0, 0, w, h), canvas.paint);
		canvas.paint.setColor(Color.RED);
		canvas.paint.setStrokeWidth(10);
		canvas.drawLine(0, 0, w, h, canvas.paint);
		canvas.drawLine(w, 0, 0, h, canvas.paint);
    }

    public void setCallback(LoadCallback callback_)
    {
		callback = callback_;
    }

    /**
     * No method here clears the flag again.
     */
    public void disable()
    {
		disabled = true;
    }

}
