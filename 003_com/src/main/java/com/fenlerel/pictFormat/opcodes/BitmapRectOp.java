/*
 * Draws a bitmap opcode into its destination rectangle without clipping; execute reads the header,
 * then either renders or skips the pixel data when no bitmap was allocated, so the reader stays in
 * step.
 */
package com.fenlerel.pictFormat.opcodes;

import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.pictFormat.PictReader;
import com.fenlerel.pictFormat.PictRenderer;

import java.io.IOException;

public class BitmapRectOp extends BitmapCommand {
	
    //auxilary rect's to avoid allocations in drawBitmapRect()
    private Rect srcRect2 = new Rect(); 
    private Rect dstRect2 = new Rect();
	
	public BitmapRectOp() {}
	
	@Override
	public void execute(PictReader reader, PictRenderer renderer) throws IOException {
		
		assert reader != null;
		assert renderer != null;
		
		readHeader(reader);
		if (bitmap == null)
			skipBitmapData(reader, info);
		else
			render(reader, renderer);
	}

	@Override
	protected void drawBitmap(PictRenderer renderer) {
		if (bitmap != null)
			renderer.drawBitmap(bitmap, srcRect, dstRect);
	}

	@Override
	protected void drawBitmapRect(PictRenderer renderer, RectF srcRect, RectF dstRect) {
		if (bitmap != null) {
			
	        // Rounds by adding 0.5 and truncating: 4.4 becomes 4 and 4.5 becomes 5.
	        this.srcRect2.set((int)(srcRect.left + 0.5), (int)(srcRect.top + 0.5), (int)(srcRect.right + 0.5), (int)(srcRect.bottom + 0.5));
	        this.dstRect2.set((int)(dstRect.left + 0.5), (int)(dstRect.top + 0.5), (int)(dstRect.right + 0.5), (int)(dstRect.bottom + 0.5));

			renderer.drawBitmap(bitmap, srcRect2, dstRect2);
		}
	}

}
