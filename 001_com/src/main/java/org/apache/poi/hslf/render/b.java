/*
 * Draws a picture shape decoded as bitmap type 6. Before drawing, it clips the crop rectangle to
 * the decoded bitmap size and moves the destination rectangle to match. The decoded bitmap, when
 * there is one, is recycled in the finally block on every path.
 */
package org.apache.poi.hslf.render;

import android.graphics.RectF;

import java.io.IOException;

import org.apache.poi.hslf.model.u;

import com.fenlerel.drawing.ShapeRenderer;

public class b extends e {

	protected org.apache.poi.util.m eUK = org.apache.poi.util.l.n(getClass());

	@Override
	public void a(ShapeRenderer renderer, org.apache.poi.hslf.b.g picture, u shape) {
		RectF rect = shape.asn();

		e.a renderedImage = null;
		try {
			renderedImage = a(renderer, picture, rect, 6);
			if (renderedImage.exj != null || renderedImage.eXa != null) {
				// eXa is set whenever exj is, so the crop is always computed from a known size,
				// even when export mode reused a cached size and decoded no bitmap.
				RectF cropRect = a(shape, renderedImage.eXa.x, renderedImage.eXa.y);

				a(rect, renderedImage, cropRect);

				a(renderer, picture, shape, rect, renderedImage, cropRect);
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

	/**
	 * Mutates both rectangles in place and returns nothing.
	 */
	public void a(RectF rect, e.a renderedImage, RectF cropRect) {

		// move negative crop offsets into the destination rectangle
		if (cropRect.left < 0.0f) {
			// For example, cropRect.left -20 moves rect.left 20 to the right and cropRect.right 20
			// further out, so the crop keeps its width and starts at 0.
			rect.left -= cropRect.left;
			cropRect.right -= cropRect.left;
			cropRect.left = 0.0f;
		}
		if (cropRect.top < 0.0f) {
			rect.top -= cropRect.top;
			cropRect.bottom -= cropRect.top;
			cropRect.top = 0.0f;
		}

		// the crop is larger than the bitmap -> shrink it and the destination rect accordingly
		if (cropRect.width() > renderedImage.eXa.x) {
			// For example, rect width 200, crop width 400 and bitmap width 300 give ratio 0.5 and
			// d 200 - 150 = 50. The rect then ends 150 after its left edge, and the crop ends 300
			// after its own.
			float ratio = rect.width() / cropRect.width();
			float d = rect.width() - (ratio * renderedImage.eXa.x);
			rect.right = rect.left + rect.width() - d;
			cropRect.right = cropRect.left + renderedImage.eXa.x;
		}
		if (cropRect.height() > renderedImage.eXa.y) {
			float ratio = rect.height() / cropRect.height();
			float d = rect.height() - (ratio * renderedImage.eXa.y);
			rect.bottom = rect.top + rect.height() - d;
			cropRect.bottom = cropRect.top + renderedImage.eXa.y;
		}
	}
}
