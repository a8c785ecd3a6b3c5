/*
 * Draws through the ordinary CanvasRenderer, differing only in drawImage, which forwards every
 * argument to drawImageSourceScaled and passes false as its last flag.
 */
package com.fenlerel.office.pdfExport;

import android.content.Context;
import android.graphics.RectF;

import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.render.CanvasRenderer;
import com.fenlerel.office.word.view.render.OwnedTextPaint;

public class PdfImageCanvas extends CanvasRenderer
{
    public PdfImageCanvas(Context context, StringResolver sr, BitmapProvider bp)
    {
    	super(context, sr, bp);
    }

	@Override
	public void drawImage(IImageSource image, int sw, int sh, RectF srcRect,
			RectF dstRect, OwnedTextPaint paint, ImageCallback callback)
	{
		drawImageSourceScaled(image, sw, sh, srcRect, dstRect, paint, callback, false);
	}
}
