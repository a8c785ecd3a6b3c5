package com.fenlerel.office.word.view.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.pdfExport.ScreenPath;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;

import java.util.ArrayList;

/**
 * DrawingCanvas over an Android Canvas, the one the document is shown on.
 */
public class RenderContext extends DrawingCanvas
{
	private Canvas canvas;
	private float canvasScale = 1;
	private final Rect srcRect = new Rect();
	private final RectF mappedRect = new RectF();
	private final Matrix matrix = new Matrix();

	/**
	 * Also remembers canvasScale, so restore() can put it back.
	 */
	static class CanvasState extends DrawingCanvas.SavedState
	{
		float savedScale;

		CanvasState(DrawingCanvas canvas)
		{
			super(canvas);
		}
	}

	public RenderContext(Context context, StringResolver document, BitmapLoader bitmapSource)
	{
		super(context, document, bitmapSource);
	}

	/**
	 * A canvas of the same context, strings, images and scale, to be given its own Android Canvas
	 * with attachCanvas before anything is drawn on it.
	 */
	public RenderContext createCanvas()
	{
		RenderContext copy = new RenderContext(context, document, bitmapSource);
		copy.displayMetrics = displayMetrics;
		copy.density = density;
		return copy;
	}

	public void attachCanvas(Canvas canvas)
	{
		this.canvas = canvas;
		getTextPaintStore().markAllDirty();
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	/**
	 * Also scales the current canvas state. restore() brings canvasScale back from the saved
	 * state.
	 */
	public void setCanvasScale(float canvasScale)
	{
		this.canvasScale = canvasScale;
		canvas.scale(canvasScale, canvasScale);
	}

	public float getCanvasScale()
	{
		return canvasScale;
	}

	public BitmapLoader getImageCache()
	{
		return bitmapSource;
	}

	@Override
	protected DrawingCanvas.SavedState createState()
	{
		return new CanvasState(this);
	}

	@Override
	public void setStrokeWidth(float strokeWidth)
	{
		// A width that would be 1 px or less after canvasScale becomes 0, Android's hairline.
		super.setStrokeWidth(canvasScale * strokeWidth <= 1 ? 0 : strokeWidth);
	}

	@Override
	public void drawLine(float x1, float y1, float x2, float y2, HostedTextPaint paint)
	{
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	@Override
	public void drawSegment(float startX, float startY, float endX, float endY, HostedTextPaint paint)
	{
		canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY), paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float x, float y, HostedTextPaint paint)
	{
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	public void drawBitmapRegion(Bitmap bitmap, Rect src, RectF dst, Paint paint)
	{
		canvas.drawBitmap(bitmap, src, dst, paint);
	}

	@Override
	public void drawRect(Rect rect, HostedTextPaint paint)
	{
		canvas.drawRect(rect, paint);
	}

	@Override
	public void drawRectF(RectF rect, HostedTextPaint paint)
	{
		canvas.drawRect(rect, paint);
	}

	@Override
	public void drawRoundedRect(RectF rect, float rx, float ry, HostedTextPaint paint)
	{
		canvas.drawRoundRect(rect, rx, ry, paint);
	}

	/**
	 * Intersects the clip with the bounds; the drawers save the canvas before and restore it after.
	 */
	@Override
	public void drawBounds(BoxRect bounds)
	{
		canvas.clipRect(toRect(bounds));
	}

	public void clipRect(BoxRect bounds)
	{
		canvas.clipRect(toRect(bounds));
	}

	@Override
	public void drawPath(PdfPath path, HostedTextPaint paint)
	{
		canvas.drawPath((ScreenPath) path, paint);
	}

	@Override
	public void clipPath(PdfPath path, Region.Op op)
	{
		canvas.clipPath((ScreenPath) path, op);
	}

	@Override
	public void fillPath(PdfPath path)
	{
		// Adds the path to the clip; nothing is painted.
		canvas.clipPath((ScreenPath) path);
	}

	@Override
	public PdfPath createPath()
	{
		return new ScreenPath();
	}

	@Override
	public void drawTextRangeWithStore(CharSequence text, int start, int end, float x, float y, HostedTextPaint paint, StyledTextMeasurer paintStore)
	{
		canvas.drawText(text, start, end, x, y, paint);
	}

	@Override
	public void drawTextWithFont(CharSequence text, int start, int end, float x, float y, HostedTextPaint paint, String lang, int flags)
	{
		canvas.drawText(text, start, end, x, y, paint);
	}

	@Override
	public void drawCharsWithStore(char[] text, int start, int end, float x, float y, HostedTextPaint paint, StyledTextMeasurer paintStore)
	{
		canvas.drawText(text, start, end - start, x, y, paint);
	}

	@Override
	public void drawGlyphsWithStore(char[] glyphs, int start, int end, float[] positions, HostedTextPaint paint, StyledTextMeasurer paintStore)
	{
		canvas.drawPosText(glyphs, start, end - start, positions, paint);
	}

	/**
	 * srcRect holds the part of the image to show as fractions of its size; it is drawn into
	 * dstRect. The bitmap is asked for at the size it has on screen; while it is still being
	 * decoded a grey box stands in its place, and the callback hears when it is ready.
	 */
	@Override
	public void drawImageRegion(IImageSource source, int requestId, int extra, RectF srcRect, RectF dstRect, HostedTextPaint paint, BitmapLoader.LoadCallback callback)
	{
		srcRect.left = clamp(srcRect.left);
		srcRect.top = clamp(srcRect.top);
		srcRect.right = clamp(srcRect.right);
		srcRect.bottom = clamp(srcRect.bottom);
		float width = srcRect.width();
		float height = srcRect.height();
		if (width <= 0 || height <= 0)
		{
			callback.onReuse(source, requestId, extra);
			return;
		}

		// The whole image at the size the shown part has on screen.
		canvas.getMatrix(matrix);
		mappedRect.set(0, 0, dstRect.width() / width, dstRect.height() / height);
		matrix.mapRect(mappedRect);
		int pixelWidth = Math.max(1, Math.round(mappedRect.width()));
		int pixelHeight = Math.max(1, Math.round(mappedRect.height()));

		Bitmap bitmap = bitmapSource == null ? null : bitmapSource.loadAsync(source, requestId, pixelWidth, pixelHeight, extra, callback);
		if (bitmap == null)
		{
			drawShadowBox(dstRect);
			return;
		}
		// a bitmap at hand: the source is handed back at once, as a load hands it back when done
		callback.onReuse(source, requestId, extra);

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int left = (int) (srcRect.left * w);
		int top = (int) (srcRect.top * h);
		int right = (int) (srcRect.right * w);
		int bottom = (int) (srcRect.bottom * h);
		if (left >= right || top >= bottom)
			return;
		this.srcRect.set(left, top, right, bottom);
		canvas.drawBitmap(bitmap, this.srcRect, dstRect, paint);
	}

	private static float clamp(float value)
	{
		return value < 0 ? 0 : (value > 1 ? 1 : value);
	}

	/**
	 * A grey box with a thin black frame, shown while a picture is not loaded.
	 */
	public void drawShadowBox(RectF rect)
	{
		int saveCount = save();
		paint.setShader(null);
		paint.setColor(0xFFD8D8D8);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, paint);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawRect(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, paint);
		restoreToCount(saveCount);
	}

	/**
	 * A repeating shader of the image; small patterns (16 x 16 pixels at most) are recoloured,
	 * black pixels to foreColor and the others to backColor, when both colours are given. The
	 * recoloured bitmaps go to createdBitmaps for the caller to recycle.
	 */
	@Override
	public Shader createShader(IImageSource source, int requestId, int extra, Integer backColor, Integer foreColor, ArrayList<Bitmap> createdBitmaps, BitmapLoader.LoadCallback callback)
	{
		Bitmap bitmap = bitmapSource == null ? null : bitmapSource.loadAsync(source, requestId, 0, 0, extra, callback);
		if (bitmap == null)
			return null;
		callback.onReuse(source, requestId, extra);
		if (foreColor != null && backColor != null && bitmap.getWidth() <= 16 && bitmap.getHeight() <= 16)
		{
			Bitmap coloured = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			for (int x = 0; x < coloured.getWidth(); x++)
			{
				for (int y = 0; y < coloured.getHeight(); y++)
				{
					coloured.setPixel(x, y, coloured.getPixel(x, y) != Color.BLACK ? backColor : foreColor);
				}
			}
			createdBitmaps.add(coloured);
			bitmap = coloured;
		}
		return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	@Override
	public int save()
	{
		return save(4);
	}

	@Override
	public int save(int saveFlags)
	{
		// Returns the depth before the push, so restoreToCount(save()) undoes exactly this save.
		int count = activeStates.size();
		CanvasState state = (CanvasState) pushState(saveFlags);
		state.savedScale = canvasScale;
		copyStyleTo(state);
		if (canvas != null)
			canvas.save();
		return count;
	}

	@Override
	public void restore()
	{
		CanvasState state = (CanvasState) popState();
		canvasScale = state.savedScale;
		restoreFrom(state);
		if (canvas != null)
			canvas.restore();
	}

	@Override
	public void restoreToCount(int saveCount)
	{
		while (saveCount < activeStates.size())
			restore();
	}

	@Override
	public void translate(float dx, float dy)
	{
		canvas.translate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy)
	{
		canvas.scale(sx, sy);
	}

	@Override
	public void rotate(float degrees, float px, float py)
	{
		canvas.rotate(degrees, px, py);
	}

	@Override
	public void concat(Matrix matrix)
	{
		canvas.concat(matrix);
	}

	@Override
	public Matrix mapMatrix(Matrix matrix)
	{
		canvas.getMatrix(matrix);
		return matrix;
	}

	@Override
	public void setMatrix(Matrix matrix)
	{
		canvas.setMatrix(matrix);
	}
}
