package org.apache.poi.hslf.render;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.io.IOException;

import org.apache.poi.hslf.model.u;

import com.fenlerel.drawing.BitmapLoader;
import com.fenlerel.drawing.ShapeRenderer;

/**
 * Base class for picture renderers. It decodes, sizes and crops the image, then draws it.
 */
public abstract class e {

	/**
	 * Computes the crop rectangle of the given shape in bitmap coordinates.
	 */
	public RectF a(u shape, int bitmapWidth, int bitmapHeight) {
		RectF rect = new RectF();

		// Shape values are fractions of the bitmap. Top 0.1 and bottom 0.1 on a 500-pixel bitmap
		// give top 50 and bottom 450.
		rect.top = shape.bnP() * bitmapHeight;
		rect.left = shape.bnQ() * bitmapWidth;
		rect.bottom = (1 - shape.bnR()) * bitmapHeight;
		rect.right = (1 - shape.bnS()) * bitmapWidth;

		return rect;
	}

	public void a(ShapeRenderer renderer, org.apache.poi.hslf.b.g pictureRecord, u shape, RectF rect,
	              a renderedImage, RectF cropRect) {
		// With an export canvas, the picture record is passed on. On screen, the cropped bitmap is
		// drawn directly.
		if (renderer.exportCanvas != null) {
			renderer.drawBitmapForObject(pictureRecord, renderedImage.exj, cropRect, rect, shape.boX(), shape.boY(), shape.getRotation());
		} else {
			renderer.drawBitmapCropped(renderedImage.exj, cropRect, rect, shape.boX(), shape.boY(), shape.getRotation());
		}
	}

	/**
	 * Loads the image of the given picture record, scaled to the target rect when drawing on screen,
	 * and tints it.
	 */
	public a a(ShapeRenderer renderer, org.apache.poi.hslf.b.g pictureRecord, RectF rect, int bitmapType)
		throws IOException {
		a renderedImage = new a();
		renderedImage.exj = null;
		renderedImage.eXa = null;

		float scale = renderer.scale;
		// The pixel size is the rect scaled by the renderer's scale. For example, 100x50 at scale
		// 2 gives 200x100.
		Rect targetRect = new Rect(0, 0, (int) (rect.width() * scale), (int) (scale * rect.height()));
		if (renderer.exportCanvas != null) {
			// re-use the size of a bitmap decoded earlier, decode only if it is unknown
			renderedImage.eXa = renderer.bitmapSizes.get(pictureRecord);
			if (renderedImage.eXa == null) {
				renderedImage.exj = BitmapLoader.decode(pictureRecord.bvj(), bitmapType, null, renderer.getContext().getFontResolver());
				if (renderedImage.exj != null) {
					renderedImage.exj = renderer.applyTint(renderedImage.exj);
					// The size is cached per picture record, so later exports skip decoding.
					renderer.bitmapSizes.put(pictureRecord, new Point(renderedImage.exj.getWidth(), renderedImage.exj.getHeight()));
				}
			}
		} else {
			DisplayMetrics displayMetrics = renderer.getContext().getContext().getResources().getDisplayMetrics();
			renderedImage.exj = BitmapLoader.decodeScaled(pictureRecord.bvj(), bitmapType, targetRect, renderer.getContext().getFontResolver(), displayMetrics.density);
			if (renderedImage.exj != null) {
				renderedImage.exj = renderer.applyTint(renderedImage.exj);
			}
		}

		// A decoded bitmap's own size replaces any cached size.
		if (renderedImage.exj != null) {
			renderedImage.eXa = new Point(renderedImage.exj.getWidth(), renderedImage.exj.getHeight());
		}
		return renderedImage;
	}

	public abstract void a(ShapeRenderer renderer, org.apache.poi.hslf.b.g pictureRecord, u shape);

	/**
	 * A decoded image and its size. The size may be known from an earlier decode while the bitmap is null.
	 */
	class a {
		Bitmap exj = null;
		Point  eXa = null;
	}
}
