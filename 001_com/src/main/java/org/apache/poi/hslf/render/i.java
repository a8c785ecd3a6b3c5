/*
 * Draws a picture shape decoded as bitmap type 3, using the crop from the shape without clipping
 * it to the bitmap. The decoded bitmap is recycled in the finally block.
 */
package org.apache.poi.hslf.render;

import android.graphics.RectF;

import java.io.IOException;

import org.apache.poi.hslf.model.u;

import com.fenlerel.drawing.ShapeRenderer;

public class i extends e {

	protected org.apache.poi.util.m eUK = org.apache.poi.util.l.n(getClass());

	@Override
	public void a(ShapeRenderer renderer, org.apache.poi.hslf.b.g pictureRecord, u shape) {
		e.a renderedImage = null;
		RectF rect = shape.asn();

		try {
			renderedImage = a(renderer, pictureRecord, rect, 3);
			// Drawing is skipped when neither a bitmap nor a cached size is known.
			if (renderedImage.eXa != null) {
				RectF cropRect = a(shape, renderedImage.eXa.x, renderedImage.eXa.y);
				a(renderer, pictureRecord, shape, rect, renderedImage, cropRect);
			}
		} catch (IOException ex) {
			// Left to default behavior
			ex.printStackTrace();
		} finally {
			if (renderedImage != null && renderedImage.exj != null) {
				renderedImage.exj.recycle();
			}
		}
	}
}
