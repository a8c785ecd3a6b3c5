/*
 * Abstract drawing surface whose subclasses supply the primitives (lines, rects, paths, text,
 * bitmaps, matrix and save/restore calls), while this class builds line styles on top of them.
 * drawLineStyle maps a style id to a dash pattern, a widened stroke, a wave path or a pair of
 * parallel strokes; each helper changes the shared paint's stroke width or path effect and puts it
 * back afterwards. Pixel, EMU and tenths conversions all go through density, which is the display
 * density times the current scale. A save stack of SavedState objects is recycled through a pool,
 * and pushState, copyStyleTo, restoreFrom and popState carry the paint, alpha, text style and
 * density when a state's flags are 2. Scratch arrays and the cached Rect and BoxRect are reused,
 * so a returned object is overwritten by the next call.
 */
package com.fenlerel.office.word.view.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import com.fenlerel.android.drawing.DashPattern;
import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;

import java.util.ArrayList;

public abstract class DrawingCanvas
{
	/**
	 * Patterns are in stroke-width units: drawDashedPath multiplies each entry by the stroke width
	 * and rounds up, so dashShort {5, 2} at width 1.5 becomes {8, 3}.
	 */
	private final static float[] dashShort = new float[]{5, 2};
	private final static float[] dashEven = new float[]{4, 4};
	private final static float[] dashDot = new float[]{4, 1};
	private final static float[] dashDashDot = new float[]{3, 3, 6, 3};
	private final static float[] dashLong = new float[]{10, 4};
	private final static float[] dotDash = new float[]{1, 1, 4, 1};
	private final static float[] dotDotDash = new float[]{1, 1, 1, 1, 3, 1};

	private final static float[] doubleDotDash = new float[]{2, 2, 2, 2, 6, 2};
	private final static float[] dotted = new float[]{1, 1};

	// scaled dash lengths, indexed by the pattern's length
	private float[][] dashLengthsByCount =
	{
		null,
		null,
		new float[2],
		null,
		new float[4],
		null,
		new float[6]
	};

	/**
	 * Six slots hold one cubic segment's two control points and end point; buildDashPath,
	 * drawDoubleOutline and drawArrow all write here.
	 */
	private float[] scratchPoints = new float[6];

	/**
	 * One entry of the save stack; only a state whose _flags is 2 has its paint, alpha, text style
	 * and density copied in and out.
	 */
	public static class SavedState
	{
		int _flags;
		HostedTextPaint paint;
		int alpha = 0;
		StyledTextMeasurer paintStore;
		float density;

		/**
		 * Each state gets its own paint and measurer bound to the canvas, so a saved style is held
		 * in separate objects from the live ones.
		 */
		public SavedState(DrawingCanvas canvas)
		{
			paint = new HostedTextPaint(canvas);
			paintStore = new StyledTextMeasurer(canvas);
		}

		/**
		 * Does nothing, so a reused state keeps its old values until copyStyleTo overwrites them,
		 * which happens only when its flags are 2.
		 */
		public void reset()
		{
		}
	}

	protected BitmapLoader bitmapSource;
	protected DisplayMetrics displayMetrics;
	/**
	 * Effective scale factor: display density times the scale passed to setScale; every pixel
	 * conversion divides or multiplies by it.
	 */
	protected float density;

	public HostedTextPaint paint;
	/**
	 * Kept in 0..255 by setAlpha.
	 */
	public int alpha = 0;

	protected Context context;
	protected StringResolver document;

	private StyledTextMeasurer paintStore;
	protected TextPainter outlineStore;

	/**
	 * activeStates is the save stack, last element on top; pooledStates holds popped states for
	 * reuse by pushState.
	 */
	protected ArrayList<SavedState> activeStates = new ArrayList<SavedState>();
	protected ArrayList<SavedState> pooledStates = new ArrayList<SavedState>();

	protected DrawingCanvas(final Context context, final StringResolver document, final BitmapLoader bitmapSource)
	{
		this.context = context;
		this.document = document;

		paint = new HostedTextPaint(this);
		paintStore = new StyledTextMeasurer(this);
		outlineStore = new TextPainter(this);

		if (context != null)
		{
			displayMetrics = new DisplayMetrics();
			init(context);
		}
		else
		{
			// With no context, a fresh DisplayMetrics is used; if its density is zero it is set to
			// 1, so the conversions never divide by zero.
			density = 1;
			displayMetrics = new DisplayMetrics();
			if (displayMetrics.density != 0)
				density = displayMetrics.density;
			else
				displayMetrics.density = density;
		}

		this.bitmapSource = bitmapSource;
	}

	public Bitmap getBitmap()
	{
		return bitmapSource.getOriginalBitmap();
	}

	public void setScale(final float scale)
	{
		// For display density 2.0 and scale 1.5, density becomes 3.0 and getScale returns 1.5.
		density = displayMetrics.density * scale;
	}

	protected abstract SavedState createState();

	public Context getContext()
	{
		return context;
	}

	// [low level] //
	public abstract Shader createShader(final IImageSource source, final int srcWidth, final int srcHeight, final Integer destWidth, final Integer destHeight, final ArrayList<Bitmap> outCreatedBitmaps, final BitmapLoader.LoadCallback loadCallback);

	// [api] //
	public void drawLineStyle(final float x1, final float y1, final float x2, final float y2, final int styleId)
	{
		// Id 0 draws nothing; any id not listed, including 1, negatives and ids above 20, falls to
		// the default plain stroke. Ids 12 to 16 are the widened versions of dashed patterns.
		switch (styleId)
		{
			case 0:
				// none
				break;
			default:
				drawOutlineLine(x1, y1, x2, y2);
				break;
			case 2:
				drawArrow(x1, y1, x2, y2);
				break;
			case 3:
				drawThickLine(x1, y1, x2, y2);
				break;
			case 4:
				drawDashedPath(x1, y1, x2, y2, dotted);
				break;
			case 5:
				drawDashedPath(x1, y1, x2, y2, dashShort);
				break;
			case 6:
				drawDashedPath(x1, y1, x2, y2, dotDash);
				break;
			case 7:
				drawDashedPath(x1, y1, x2, y2, dotDotDash);
				break;
			case 8:
				drawDashedPath(x1, y1, x2, y2, dashLong);
				break;
			case 9:
				drawOutlinedLine(x1, y1, x2, y2);
				break;
			case 10:
				drawDoubleOutline(x1, y1, x2, y2);
				break;
			case 11:
				drawDoubleLine(x1, y1, x2, y2);
				break;
			case 12:
				drawThickDashed(x1, y1, x2, y2, dotDotDash);
				break;
			case 13:
				drawThickDashed(x1, y1, x2, y2, dotDash);
				break;
			case 14:
				drawThickDashed(x1, y1, x2, y2, dashShort);
				break;
			case 15:
				drawThickDashed(x1, y1, x2, y2, dashLong);
				break;
			case 16:
				drawThickDashed(x1, y1, x2, y2, dotted);
				break;
			case 17:
				drawDashedPath(x1, y1, x2, y2, dashEven);
				break;
			case 18:
				drawDashedPath(x1, y1, x2, y2, dashDot);
				break;
			case 19:
				drawDashedPath(x1, y1, x2, y2, dashDashDot);
				break;
			case 20:
				drawDashedPath(x1, y1, x2, y2, doubleDotDash);
				break;
		}
	}

	/**
	 * Widens the stroke by 1.5 rounded up (width 3 gives 5), draws, then restores the width so
	 * later drawing is unaffected.
	 */
	private void drawThickDashed(final float x1, final float y1, final float x2, final float y2, final float[] pattern)
	{
		float origWidth = paint.getStrokeWidth();
		paint.setStrokeWidth((float) Math.ceil(origWidth * 1.5f));
		drawDashedPath(x1, y1, x2, y2, pattern);
		paint.setStrokeWidth(origWidth);
	}

	private void drawDashedPath(final float x1, final float y1, final float x2, final float y2, final float[] dots)
	{
		// The pattern length picks a preallocated buffer; only lengths 2, 4 and 6 have one, which
		// covers every pattern above. The buffer is reused, so the previous call's lengths are
		// overwritten.
		float[] patt = dashLengthsByCount[dots.length];
		float strokeWidth = paint.getStrokeWidth();

		int i = patt.length;
		// Fills from the last index down to 0; the do-while runs at least once.
		do
		{
			i--;
			patt[i] = (float) Math.ceil(dots[i] * strokeWidth);
		} while (i > 0);

		// The original path effect is restored after drawing, so later strokes through the shared
		// paint are solid again.
		PathEffect origPathEffect = paint.getPathEffect();
		paint.setPathEffect(new DashPattern(patt, 0));
		drawOutlineLine(x1, y1, x2, y2);
		paint.setPathEffect(origPathEffect);
	}

	// [api] //
	public abstract void drawLine(final float x1, final float y1, final float x2, final float y2, final HostedTextPaint paint);

	// [api] //
	public abstract void drawBitmap(final Bitmap bitmap, final float x, final float y, final HostedTextPaint paint);

	// [api] //
	public abstract void drawRect(final Rect rect, final HostedTextPaint paint);

	// [api] //
	public abstract void drawRoundedRect(final RectF rect, final float rx, final float ry, final HostedTextPaint paint);

	// [api] //
	public abstract void drawRectF(final RectF rect, final HostedTextPaint paint);

	public abstract void drawImageRegion(final IImageSource imageSource, final int destWidth, final int destHeight, final RectF rcDestRegion, final RectF rcImageRegion, final HostedTextPaint paint, final BitmapLoader.LoadCallback loadCallback);

	// [api] //
	public abstract void clipPath(final PdfPath path, final Region.Op op);

	// [api] //
	public abstract void drawPath(final PdfPath path, final HostedTextPaint paint);

	public abstract void drawBounds(final BoxRect bounds);

	private Rect cachedRect;
	private BoxRect cachedBounds;

	protected void copyStyleTo(final SavedState destState)
	{
		if (destState._flags == 2)
		{
			// setHost rebinds the copied paint to this canvas after set() copies the live paint's
			// values.
			destState.paint.set(paint);
			destState.paint.setHost(this);
			destState.alpha = alpha;

			paintStore.copyStyleTo(destState.paintStore);
			destState.density = density;
		}
	}

	// [api] //
	public void drawText(final CharSequence text, final float x, final float y, final HostedTextPaint paint, final String lang, final int flags)
	{
		drawTextWithFont(text, 0, text.length(), x, y, paint, lang, flags);
	}

	// [api] //
	public void drawTextRange(final CharSequence text, final int charsOffset, final int charsLength, final float x, final float y, final HostedTextPaint paint)
	{
		drawTextRangeWithStore(text, charsOffset, charsLength, x, y, paint, getTextPaintStore());
	}

	// [low level] //
	public abstract void drawTextRangeWithStore(final CharSequence text, final int charsOffset, final int charsLength, final float x, final float y, final HostedTextPaint paint, final StyledTextMeasurer paintStore);

	// [low level] //
	public abstract void drawTextWithFont(final CharSequence text, final int charsOffset, final int charsLength, final float x, final float y, final HostedTextPaint paint, final String lang, final int flags);

	// [api] //
	public void drawChars(final char[] text, final int charsOffset, final int charsLength, final float x, final float y, final HostedTextPaint paint)
	{
		drawCharsWithStore(text, charsOffset, charsLength, x, y, paint, getTextPaintStore());
	}

	// [api] //
	public abstract void drawCharsWithStore(final char[] text, final int charsOffset, final int charsLength, final float x, final float y, final HostedTextPaint paint, final StyledTextMeasurer paintStore);

	// [api] //
	public void drawGlyphs(final char[] glyphs, final int offset, final int count, final float[] positions, final HostedTextPaint paint)
	{
		drawGlyphsWithStore(glyphs, offset, count, positions, paint, getTextPaintStore());
	}

	public abstract void drawGlyphsWithStore(final char[] glyphs, final int offset, final int count, final float[] positions, final HostedTextPaint paint, final StyledTextMeasurer paintStore);

	/**
	 * Truncates toward zero; 30 pixels at density 3 gives 6350 * 30 / 3 = 63500.
	 * pixelsToEmuDensity ignores the scale and uses the display density.
	 */
	public int pixelsToEmu(final float value)
	{
		return (int) (6350f * value / density);
	}

	public int pixelsToEmuDensity(final float value)
	{
		return (int) (6350f * value / displayMetrics.density);
	}

	/**
	 * Doubles the value and scales it by density; 4 at density 1.5 gives 12.
	 */
	public float scaleTwice(final float value)
	{
		return value * 2f * density;
	}

	public int pixelsToTenths(final float value)
	{
		// Truncates; 15 pixels at density 1.5 gives 100.
		return (int) (value * 10f / density);
	}

	public int pixelsToTenthsDensity(float value)
	{
		return (int) (value * 10f / displayMetrics.density);
	}

	public float scaleValue(final float value)
	{
		return value * density;
	}

	public StringResolver getDocument()
	{
		return document;
	}

	/**
	 * Returns the display density without the scale, unlike the density field.
	 */
	public float getDensity()
	{
		return displayMetrics.density;
	}

	private void init(final Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			density = displayMetrics.density;
		}
	}

	public StyledTextMeasurer getTextPaintStore()
	{
		return paintStore;
	}

	public TextPainter getOutlineStore()
	{
		return outlineStore;
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return displayMetrics;
	}

	protected SavedState popState()
	{
		// An empty stack makes remove(-1) throw. The popped state goes to the pool but is returned
		// so the caller can pass it to restoreFrom.
		int index = activeStates.size() - 1;
		SavedState savedState = activeStates.remove(index);
		pooledStates.add(savedState);
		return savedState;
	}

	public int getAlpha()
	{
		return alpha;
	}

	public abstract void drawSegment(final float startX, final float startY, final float endX, final float endY, HostedTextPaint paint);

	public abstract void fillPath(final PdfPath path);

	/**
	 * Mirror of copyStyleTo: only states with flags 2 put their paint, alpha, text style and
	 * density back onto the canvas.
	 */
	protected void restoreFrom(final SavedState srcState)
	{
		if (srcState._flags == 2)
		{
			paint.set(srcState.paint);
			paint.setHost(this);
			alpha = srcState.alpha;

			srcState.paintStore.copyStyleTo(paintStore);
			density = srcState.density;
		}
	}

	public abstract Matrix mapMatrix(final Matrix matrix);

	public abstract void concat(final Matrix matrix);

	/**
	 * Returns the same Rect each time, so a caller must use it before the next toRect call.
	 */
	protected Rect toRect(final BoxRect bounds)
	{
		if (cachedRect == null)
			cachedRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
		else
			cachedRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);

		return cachedRect;
	}

	// [helpers] //
	public void drawOutlinedLine(final float x1, final float y1, final float x2, final float y2)
	{
		// The wave is sized from at least a width of 1; a zero-length line yields no path and
		// nothing is drawn. The paint is left in STROKE style.
		float strokeWidth = paint.getStrokeWidth();
		if (strokeWidth < 1f)
			strokeWidth = 1f;

		PdfPath path = buildDashPath(x1, y1, x2, y2, strokeWidth);

		if (path != null)
		{
			paint.setStyle(Paint.Style.STROKE);
			drawPath(path, paint);
		}
	}

	public int getColor()
	{
		return paint.getColor();
	}

	public float getScale()
	{
		// Recovers the factor given to setScale, e.g. 3.0 / 2.0 = 1.5.
		return density / displayMetrics.density;
	}

	public float getStrokeWidth()
	{
		return paint.getStrokeWidth();
	}

	// [helpers] //
	public void drawThickLine(final float x1, final float y1, final float x2, final float y2)
	{
		float origWidth = paint.getStrokeWidth();
		paint.setStrokeWidth((float) Math.ceil(origWidth * 1.5f));
		drawOutlineLine(x1, y1, x2, y2);
		paint.setStrokeWidth(origWidth);
	}

	public void drawRectOutline(final BoxRect bounds)
	{
		Rect rect = toRect(bounds);
		paint.setStyle(Paint.Style.STROKE);
		drawRect(rect, paint);
	}

	// [helpers] //
	public void drawOutlineLine(final float x1, final float y1, final float x2, final float y2)
	{
		paint.setStyle(Paint.Style.STROKE);
		drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * Intersects the clip with bounds, through a path, so that the screen and the PDF canvas clip
	 * alike.
	 */
	public void clipRect(final BoxRect bounds)
	{
		PdfPath path = createPath();
		path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, android.graphics.Path.Direction.CW);
		clipPath(path, Region.Op.INTERSECT);
	}

	public void fillRectBounds(final BoxRect bounds)
	{
		Rect rect = toRect(bounds);
		// Clears the flags and shader and leaves the paint in FILL style; none of these are
		// restored afterwards.
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		drawRect(rect, paint);
	}

	// [helpers] //
	public void drawDoubleLine(final float x1, final float y1, final float x2, final float y2)
	{
		// The wave is built from half the stroke width (1 below width 2), then stroked at 1.5
		// times the width; width 4 gives a wave of amplitude 3.6 stroked at 6.
		float strokeWidth = paint.getStrokeWidth();
		float normalWidth = strokeWidth;
		if (strokeWidth < 2f)
			normalWidth = 1f;
		else
			normalWidth /= 2f;

		PdfPath path = buildDashPath(x1, y1, x2, y2, normalWidth);
		if (path != null)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth * 1.5f);

			drawPath(path, paint);
			paint.setStrokeWidth(strokeWidth);
		}
	}

	public abstract PdfPath createPath();

	/**
	 * Draws the wave twice, shifted by the line's normal times the half width to each side: the
	 * first offset moves it by +n, the second by -2n, leaving it at -n.
	 */
	public void drawDoubleOutline(final float x1, final float y1, final float x2, final float y2)
	{
		float strokeWidth = paint.getStrokeWidth();
		float normalWidth = strokeWidth;

		if (strokeWidth < 2f)
			normalWidth = 1f;
		else
			normalWidth /= 2f;

		PdfPath path = buildDashPath(x1, y1, x2, y2, normalWidth);

		if (path != null)
		{
			float[] tmpPoint = scratchPoints;
			// Must run after buildDashPath, because both write into scratchPoints.
			computeUnitDirection(x1, y1, x2, y2, tmpPoint);
			tmpPoint[0] *= normalWidth;
			tmpPoint[1] *= normalWidth;

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(normalWidth);

			path.offset(tmpPoint[0], tmpPoint[1]);
			drawPath(path, paint);

			path.offset(tmpPoint[0] * -2, tmpPoint[1] * -2);
			drawPath(path, paint);

			paint.setStrokeWidth(strokeWidth);
		}
	}

	// builds a wave of cubic segments along the line; null for a zero-length line
	private PdfPath buildDashPath(final float inStartX, final float inStartY, final float inEndX, final float inEndY, final float inStrokeWidth)
	{
		float startX;
		float startY;
		float endX;
		float endY;
		// Endpoints are ordered so the wave always runs toward larger x.
		if (inEndX < inStartX)
		{
			startX = inEndX;
			startY = inEndY;
			endX = inStartX;
			endY = inStartY;
		}
		else
		{
			startX = inStartX;
			startY = inStartY;
			endX = inEndX;
			endY = inEndY;
		}

		float lineLength;
		float deltaX = endX - startX;
		float deltaY = endY - startY;

		// Axis-aligned lines take their length directly without hypot; equal endpoints return
		// null.
		if (deltaX == 0f)
		{
			if (deltaY == 0f)
				return null;

			lineLength = Math.abs(deltaY);
		}
		else if (deltaY == 0f)
		{
			lineLength = Math.abs(deltaX);
		}
		else
		{
			lineLength = (float) Math.hypot(deltaX, deltaY);
		}

		// Amplitude is 1.8 times the width, and each wave spans three amplitudes, rounded and at
		// least 1. Width 1 on a 54-pixel line gives 54 / 5.4 = 10 waves, dx1 = 2.7, each advancing
		// 5.4.
		float ampl = inStrokeWidth * 1.8f;
		int centersCount = Math.round(lineLength / (ampl * 1.5f * 2f));
		if (centersCount == 0)
			centersCount = 1;

		float dx1 = lineLength / (centersCount * 2);
		float dy1 = ampl;

		float[] pts = scratchPoints;
		// One segment in a local frame along +x: controls at (dx1, ampl) and (dx1, -ampl), so the
		// curve swings to one side and back, ending at (2 * dx1, 0).
		pts[0] = dx1;
		pts[1] = dy1;
		pts[2] = dx1;
		pts[3] = -dy1;
		pts[4] = dx1 + dx1;
		pts[5] = 0.0f;

		// For vertical lines, swapping x and y lays the segment along +y; the y values are negated
		// when the line runs upward.
		if (deltaX == 0f)
		{
			float ptTmp;

			ptTmp = pts[0];
			pts[0] = pts[1];
			pts[1] = ptTmp;

			ptTmp = pts[2];
			pts[2] = pts[3];
			pts[3] = ptTmp;

			ptTmp = pts[4];
			pts[4] = pts[5];
			pts[5] = ptTmp;

			if (deltaY < 0f)
			{
				pts[1] = -pts[1];
				pts[3] = -pts[3];
				pts[5] = -pts[5];
			}
		}
		else if (deltaY != 0f)
		{
			// Horizontal lines need no change; other lines rotate the segment about the origin by
			// the line's angle from its sine and cosine.
			Matrix m = new Matrix();
			float sina = deltaY / lineLength;
			float cosa = deltaX / lineLength;
			m.setSinCos(sina, cosa);
			m.mapPoints(pts);
		}

		PdfPath singlePath = createPath();
		singlePath.cubicTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);

		PdfPath doublePath = createPath();
		// Each copy is appended at the end point of the previous one, stepping by the segment's
		// end vector in pts[4] and pts[5].
		do
		{
			doublePath.appendPathOffset(singlePath, startX, startY);
			startX += pts[4];
			startY += pts[5];
			centersCount--;
		} while (centersCount > 0);

		return doublePath;
	}

	public void drawArrow(final float startX, final float startY, final float endX, final float endY)
	{
		// Draws two parallel strokes at 0.66 times the width (at least 1), each offset by one
		// stroke width along the normal; width 3 gives strokes 1.98 wide, offset by 1.98 to each
		// side.
		float origWidth = paint.getStrokeWidth();
		float strokeWidth = origWidth * 0.66f;
		if (strokeWidth < 1.0f)
			strokeWidth = 1.0f;

		float[] pts = scratchPoints;
		computeUnitDirection(startX, startY, endX, endY, pts);
		pts[0] *= strokeWidth;
		pts[1] *= strokeWidth;
		paint.setStrokeWidth(strokeWidth);
		drawOutlineLine(startX + pts[0], startY + pts[1], endX + pts[0], endY + pts[1]);
		drawOutlineLine(startX - pts[0], startY - pts[1], endX - pts[0], endY - pts[1]);
		paint.setStrokeWidth(origWidth);
	}

	// unit normal of the line, written to out[0] and out[1]
	public static void computeUnitDirection(final float x1, final float y1, final float x2, final float y2, final float[] out)
	{
		// The result is (-dy, dx) over the length: (0, 0) to (3, 4) gives (-0.8, 0.6).
		// Axis-aligned lines use signum and avoid division, and a zero-length line gives (0, 0).
		float diffY = y1 - y2;
		float diffX = x2 - x1;
		float lineLength;

		if (diffY == 0f)
		{
			lineLength = Math.signum(diffX);
			diffX = lineLength;
		}
		else if (diffX == 0f)
		{
			lineLength = Math.signum(diffY);
			diffY = lineLength;
		}
		else
		{
			lineLength = (float) Math.hypot(diffY, diffX);
			diffY /= lineLength;
			diffX /= lineLength;
		}

		out[0] = diffY;
		out[1] = diffX;
	}

	public static int applyAlpha(final int color, final int alpha)
	{
		int alphaValue = (color >> 24) & 0xff;
		// Scales the color's own alpha by (255 - alpha) / 255 with integer truncation: color alpha
		// 255 and alpha 51 give 204; alpha 0 keeps it, 255 makes it zero.
		alphaValue = (alphaValue * (255 - alpha)) / 255;
		return (color & 0xffffff) | (alphaValue << 24);
	}

	public abstract void restore();

	public abstract void restoreToCount(final int saveCount);

	public abstract void rotate(final float degrees, final float px, final float py);

	public abstract int save();

	public abstract int save(final int saveFlags);

	public abstract void scale(final float sx, final float sy);

	public void setColor(final int color)
	{
		paint.setColor(color);
	}

	public abstract void setMatrix(final Matrix matrix);

	public void setStrokeWidth(final float width)
	{
		paint.setStrokeWidth(width);
	}

	public abstract void translate(final float dx, final float dy);

	protected BoxRect toBounds(Rect rect)
	{
		// Shares cachedBounds with toRoundedBounds, so the result of either call is overwritten by
		// the next.
		if (cachedBounds == null)
			cachedBounds = new BoxRect(rect.left, rect.top, rect.right, rect.bottom);
		else
			cachedBounds.set(rect.left, rect.top, (rect.right - rect.left), (rect.bottom - rect.top));

		return cachedBounds;
	}

	protected BoxRect toRoundedBounds(RectF rect)
	{
		if (cachedBounds == null)
			cachedBounds = new BoxRect();

		// Floors left and top and ceils right and bottom so every partly covered pixel is
		// included: left 1.2 and right 4.1 become 1 and 5, a width of 4.
		int left = (int) FloatMath.floor(rect.left);
		int top = (int) FloatMath.floor(rect.top);
		int right = (int) FloatMath.ceil(rect.right);
		int bottom = (int) FloatMath.ceil(rect.bottom);

		cachedBounds.set(left, top, (right - left), (bottom - top));

		return cachedBounds;
	}

	public float emuToPixels(final int emu)
	{
		// Inverse of pixelsToEmu: 63500 EMU at density 3 gives 30 pixels.
		return emu / 6350f * density;
	}

	public float tenthsToPixels(final int tenths)
	{
		return tenths * density / 10f;
	}

	protected SavedState pushState(final int stateFlags)
	{
		SavedState savedState;
		// Reuses the most recently pooled state before allocating a new one through the subclass's
		// createState.
		if (pooledStates.isEmpty() == false)
		{
			savedState = pooledStates.remove(pooledStates.size() - 1);
			savedState.reset();
		}
		else
		{
			savedState = createState();
		}

		// The flags are set on every push, so a reused state never keeps the flags of its previous
		// use.
		savedState._flags = stateFlags;
		activeStates.add(savedState);

		return savedState;
	}

	public void setAlpha(final int alpha)
	{
		int _alpha = alpha;
		// Clamps to 0..255, e.g. 300 gives 255 and -5 gives 0; afterwards every style in the text
		// measurer is marked dirty.
		if (_alpha < 0)
			_alpha = 0;

		this.alpha = alpha > 255 ? 255 : _alpha;
		paintStore.markAllDirty();
	}
}
