/*
 * Draws a bitmap opcode whose image is clipped to a polygon. execute reads the bitmap header, then
 * the polygon into clipPath, then renders the pixels, or skips them when no bitmap could be made.
 * The clip is set before the single whole-image draw, or, in row mode, once before the first row
 * through pathPending.
 */
package com.fenlerel.pictFormat.opcodes;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.pictFormat.PictReader;
import com.fenlerel.pictFormat.PictRenderer;

import java.io.IOException;

public class BitmapPathOp extends BitmapCommand {
	
	protected Path clipPath;
	/**
	 * Reset to true by each execute so that row mode sets the clip once per opcode.
	 */
	protected boolean pathPending = true;
    private Rect srcRect3 = new Rect();
    private Rect dstRect3 = new Rect();

	public BitmapPathOp() {
		clipPath = new Path();
	}
	
	@Override
	public void execute(PictReader reader, PictRenderer renderer) throws IOException {
		
		assert reader != null;
		assert renderer != null;
		
		pathPending = true;
		clipPath.reset();
		readHeader(reader);
		Rect bounds = new Rect();
		// The polygon comes after the header and before the pixel data; the bounds it fills are
		// local and dropped.
		readPoly(reader, clipPath, bounds);
		if (bitmap == null)
			skipBitmapData(reader, info);
		else
			render(reader, renderer);
	}

	@Override
	protected void drawBitmap(PictRenderer renderer) {
		if (bitmap != null) {
			renderer.clipPath(clipPath);
			renderer.drawBitmap(bitmap, srcRect, dstRect);
		}
	}

	@Override
	protected void drawBitmapRect(PictRenderer renderer, RectF srcRect, RectF dstRect) {
		if (bitmap != null) {
			if (pathPending) {
				renderer.clipPath(clipPath);
				pathPending = false;
			}
	        // Rounds by adding 0.5 and truncating, so 10.6 becomes 11; the rectangles are reused
	        // so no row allocates new ones.
	        this.srcRect3.set((int)(srcRect.left + 0.5), (int)(srcRect.top + 0.5), (int)(srcRect.right + 0.5), (int)(srcRect.bottom + 0.5));
	        this.dstRect3.set((int)(dstRect.left + 0.5), (int)(dstRect.top + 0.5), (int)(dstRect.right + 0.5), (int)(dstRect.bottom + 0.5));			
			
			renderer.drawBitmap(bitmap, srcRect3, dstRect3);
		}
	}

}
