/*
 * Provides the shared, device-independent drawing logic for page rendering. Concrete subclasses
 * supply the actual surface through the abstract primitives at the end of the class. The styled
 * line methods all work the same way: they change `pen` (width, style or path effect), call
 * `strokeLine` or `drawPath`, then put the changed setting back, so the pen is shared mutable
 * state between calls. `zoom` (display density times a user factor) drives every unit conversion.
 * A stack of `CanvasState` objects, recycled through a pool, lets subclasses save and restore pen,
 * layer, alpha and zoom around `save`/`restore`.
 */
package com.fenlerel.office.word.view.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.fenlerel.android.text.DashPathEffectCompat;
import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;

import java.util.ArrayList;

public abstract class PageCanvas
{
	protected Context context;
	protected StringResolver document;
	
	public OwnedTextPaint pen;
	
	private TextStyle layer;
	
	protected ArrayList<CanvasState> activeStates = new ArrayList<CanvasState>();
	protected ArrayList<CanvasState> statePool = new ArrayList<CanvasState>();
	protected DisplayMetrics displayMetrics;
	
	/**
	 * Pixels per scaled unit: the display density times the factor given to `setScale`, or 1 when
	 * no density is known.
	 */
	protected float zoom;
	
	/**
	 * Meant to hold a value from 0 to 255 via `setAlpha`, which clamps it; being public, direct
	 * writes skip that clamp.
	 */
	public int alpha = 0;
	
	protected BitmapProvider bitmapProvider;
	protected TextDecorationPainter clipper;
	
	protected PageCanvas (Context context, StringResolver document, BitmapProvider bitmapProvider)
	{
		this.context = context;
		this.document = document;

		pen = new OwnedTextPaint(this);
		layer = new TextStyle(this);
		
		clipper = new TextDecorationPainter(this);
		
		// Without a context, a fresh `DisplayMetrics` is used; its density is zero, so zoom stays
		// at 1 unless the density is nonzero.
		if (context != null)
		{
			displayMetrics = new DisplayMetrics();
			init(context);
		}
		else
		{
			zoom = 1.0F;
			displayMetrics = new DisplayMetrics();
			
			if (displayMetrics.density != 0)
				zoom = displayMetrics.density;
		}
		
		this.bitmapProvider = bitmapProvider;
	}
	
	private void init(Context context)
	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		// If the window manager is unavailable, the metrics and zoom keep their defaults.
		if (wm != null)
		{
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			zoom = displayMetrics.density; 
		}
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public StringResolver getDocument()
	{
		return document;
	}
	
	/**
	 * Example: density 2 and factor 1.5 give zoom 3, and `getScale` then returns 3 / 2 = 1.5.
	 */
	public void setScale(float factor)
	{
		zoom = displayMetrics.density * factor;
	}
	
	public float getScale()
	{
		return zoom / displayMetrics.density;
	}
	
	public float getDensity()
	{
		return displayMetrics.density;
	}
	
	public TextStyle getLayer()
	{
		return layer;
	}
	
	public TextDecorationPainter getClipper()
	{
		return clipper;
	}
	
	private Rect cachedRect;
	
	/**
	 * Reuses one `Rect` for every call, so the returned object is overwritten by the next call and
	 * must not be kept by callers.
	 */
	protected Rect toRect(BoxRect bounds)
	{
		if (cachedRect == null)
			cachedRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
		else
			cachedRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
			
		return cachedRect;
	}
	
	private BoxRect cachedBounds;
	
	protected BoxRect toBounds(Rect rect)
	{
		if (cachedBounds == null)
			cachedBounds = new BoxRect(rect.left, rect.top, rect.right, rect.bottom);
		else
			cachedBounds.set(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
		
		return cachedBounds;
	}
	
	/**
	 * Floors left and top and ceils right and bottom, so the integer box always covers the float
	 * box. For example, 1.2 to 3.7 becomes left 1 with width 3.
	 */
	protected BoxRect roundBounds(RectF bounds)
	{
		if (cachedBounds == null)
			cachedBounds = new BoxRect();
		
		int left	= (int)FloatMath.floor(bounds.left);
		int top		= (int)FloatMath.floor(bounds.top);
		int right	= (int)FloatMath.ceil(bounds.right);
		int bottom	= (int)FloatMath.ceil(bounds.bottom);
		
		cachedBounds.set(left, top, right - left, bottom - top);
		
		return cachedBounds;
	}
	
	/**
	 * Dash patterns in multiples of the stroke width; `dashLine` scales them. Each has 2, 4 or 6
	 * entries, which must match a slot in `dashBuffers`.
	 */
	private static final float[] dashLongGap = new float[] {5, 2};
	private static final float[] dashEqual4 = new float[] {4, 4};
	private static final float[] dashDotSmall = new float[] {4, 1};
	private static final float[] dashDashDot = new float[] {3, 3, 6, 3};
	private static final float[] dashWide = new float[] {10, 4};
	private static final float[] dashDotDot = new float[] {1, 1, 4, 1};
	private static final float[] dashDotDotDot = new float[] {1, 1, 1, 1, 3, 1};
	private static final float[] dashDotDotDotWide = new float[] {2, 2, 2, 2, 6, 2};
	private static final float[] dashDot = new float[] {1, 1};
	
	/**
	 * Maps a numeric line style to a drawing routine: single, double, thick, dashed, thick dashed,
	 * or wavy variants.
	 */
	public void drawStyledLine(float x1, float y1, float x2, float y2, int style)
	{
		//	style 0 draws nothing; unknown styles are drawn as a single line
		switch (style)
		{
			case 0		: break;
			case 2		: drawParallelLines(x1, y1, x2, y2); break;
			case 3		: drawThickLine(x1, y1, x2, y2); break;
			
			case 4:		dashLine(x1, y1, x2, y2, dashDot); break;
			case 5:		dashLine(x1, y1, x2, y2, dashLongGap); break;
			case 6:		dashLine(x1, y1, x2, y2, dashDotDot); break;
			case 7:		dashLine(x1, y1, x2, y2, dashDotDotDot); break;
			case 8:		dashLine(x1, y1, x2, y2, dashWide); break;
			
			case 9		: drawWavyLine(x1, y1, x2, y2); break;
			case 10		: drawDoubleLine(x1, y1, x2, y2); break;
			case 11		: drawWavyThick(x1, y1, x2, y2); break;
			
			case 12:	strokeThickDashed(x1, y1, x2, y2, dashDotDotDot); break;
			case 13:	strokeThickDashed(x1, y1, x2, y2, dashDotDot); break;
			case 14:	strokeThickDashed(x1, y1, x2, y2, dashLongGap); break;
			case 15:	strokeThickDashed(x1, y1, x2, y2, dashWide); break;
			case 16:	strokeThickDashed(x1, y1, x2, y2, dashDot); break;
			
			case 17:	dashLine(x1, y1, x2, y2, dashEqual4); break;
			case 18:	dashLine(x1, y1, x2, y2, dashDotSmall); break;
			case 19:	dashLine(x1, y1, x2, y2, dashDashDot); break;
			case 20:	dashLine(x1, y1, x2, y2, dashDotDotDotWide); break;
		
			default				: strokeLine(x1, y1, x2, y2); break;
		}
	}
	
	/**
	 * Widens the stroke to ceil(1.5 × width) for one line, then restores it. For example, width 1
	 * becomes 2.
	 */
	public void drawThickLine(float x1, float y1, float x2, float y2)
	{
		float width = pen.getStrokeWidth();
		pen.setStrokeWidth((float)Math.ceil(width * 3 / 2));
		strokeLine(x1, y1, x2, y2);
		pen.setStrokeWidth(width);
	}
	
	public void strokeLine(float x1, float y1, float x2, float y2)
	{
		pen.setStyle(Paint.Style.STROKE);
		drawLine(x1, y1, x2, y2, pen);
	}
	
	//	scratch buffer for wave control points and line normals
	private float[] pathPoints = new float[6];
	
	/**
	 * Builds a chain of cubic Bézier waves along the segment, or returns null when both endpoints
	 * coincide. The endpoints are first ordered so the wave runs left to right, or top to bottom
	 * when vertical.
	 */
	private PdfPath2 buildWavyPath(float x1, float y1, float x2, float y2, float waveHeight)
	{
		if (x2 < x1 || (x2 == x1 && y2 < y1))
		{
			//	swap points
			float t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		
		float delX = x2 - x1;
		float delY = y2 - y1;
		float length;
		
		if (delX == 0)
		{
			if (delY == 0)
				return null;

			length = Math.abs(delY);
		}
		else if (delY == 0)
		{
			length = Math.abs(delX);
		}
		else
		{
			length = (float)Math.hypot(delX, delY);
		}

		// The amplitude is scaled up from the caller's height. For example, a width of 1 gives
		// 1.8.
		waveHeight *= 1.8f;
		
		//	a period is roughly 1.5 double wave heights long
		final float leastPeriod = 1.5f;
		// For example, length 54 with height 1.8 gives 54 / 5.4 = 10 periods. A segment too short
		// for one period still gets one.
		int numPeriods = Math.round(length / (leastPeriod * waveHeight * 2));
		
		if (numPeriods == 0)
			numPeriods = 1;
		
		// Half of one period, so the ten periods above each span 2 × 2.7 = 5.4.
		float len = length / (2 * numPeriods);
		
		//	set up points
		float[] points = pathPoints;
		
		//	waveHeight is the wave amplitude
		points[0] = len;				points[1] = waveHeight;
		points[2] = len;				points[3] = -waveHeight;
		points[4] = len + len;			points[5] = 0;
		
		// After the swap a vertical segment always runs downward, so swapping coordinates makes
		// the wave advance along +y.
		if (delX == 0)
		{
			//	vertical line; swap x & y in points
			float t = points[0];	points[0] = points[1];	points[1] = t;
			t = points[2];			points[2] = points[3];	points[3] = t;
			t = points[4];			points[4] = points[5];	points[5] = t;
		}
		else if (delY != 0)
		{
			//	arbitrary angle; rotate the points
			Matrix matrix = new Matrix();
			
			// Rotates the horizontal period by the segment's angle, using sine delY/length and
			// cosine delX/length.
			matrix.setSinCos(delY / length, delX / length);
			matrix.mapPoints(points);
		}
		
		//	one wave period as a cubic bezier curve
		PdfPath2 wave = createPath();
		wave.cubicTo(points[0], points[1], points[2], points[3], points[4], points[5]);
		
		//	chain the periods along the line
		PdfPath2 path = createPath();
		
		// Each copy of the period starts where the previous one ended, because the endpoint in
		// `points[4]`/`points[5]` is added to the start position.
		do
		{
			path.addPath(wave, x1, y1);
			x1 += points[4];
			y1 += points[5];
		}
		while (--numPeriods > 0);
		
		return path;
	}
	
	//	dash buffers indexed by the number of intervals
	private float[][] dashBuffers =
	{
		null, null,
		new float[2], null, new float[4], null, new float[6]
	};
	
	/**
	 * Same widening as `drawThickLine`, but the pattern is scaled from the widened stroke, so the
	 * dashes grow too.
	 */
	private void strokeThickDashed(float x1, float y1, float x2, float y2, float[] intervals)
	{
		float width = pen.getStrokeWidth();
		pen.setStrokeWidth((float)Math.ceil(width * 3 / 2));
		dashLine(x1, y1, x2, y2, intervals);
		pen.setStrokeWidth(width);
	}
	
	/**
	 * Scales each interval by the current stroke width and rounds up. For example, width 2 with
	 * the wide pattern {10, 4} gives {20, 8}. The previous path effect is put back after the line
	 * is drawn.
	 */
	private void dashLine(float x1, float y1, float x2, float y2, float[] intervals)
	{
		float[] dashes = dashBuffers[intervals.length];
		float  width = pen.getStrokeWidth();
		
		int i = dashes.length;
		
		do
		{
			i--;
			dashes[i] = (float)Math.ceil(intervals[i] * width);
		}
		while (i > 0);
		
		PathEffect effect = pen.getPathEffect();
		pen.setPathEffect(new DashPathEffectCompat(dashes, 0));
		strokeLine(x1, y1, x2, y2);
		pen.setPathEffect(effect);
	}
	
	public void drawWavyLine(float x1, float y1, float x2, float y2)
	{
		//	to create a wave, use a cubic bezier path connecting two points at distance len
		//	then build a chain of the paths
		
		float width = pen.getStrokeWidth();
		
		//	if width less than 1, set it to one
		
		width = width < 1.0f ? 1 : width;
		
		PdfPath2 path = buildWavyPath(x1, y1, x2, y2, width);
		
		if (path != null)
		{
			pen.setStyle(Paint.Style.STROKE);
			drawPath(path, pen);
		}
	}

	public void drawWavyThick(float x1, float y1, float x2, float y2)
	{
		//	to create a wave, use a cubic bezier path connecting two points at distance len
		//	then build a chain of the paths
		
		float width = pen.getStrokeWidth();
		// Uses half the width as the amplitude, with a minimum of 1, then strokes at 1.5 × width.
		float waveHeight = width < 2 ? 1 : width / 2;
		
		PdfPath2 path = buildWavyPath(x1, y1, x2, y2, waveHeight);
		
		if (path != null)
		{
			pen.setStyle(Paint.Style.STROKE);
			
			pen.setStrokeWidth(width * 3 / 2);			
			
			drawPath(path, pen);
			
			pen.setStrokeWidth(width);
		}
	}
	
	/**
	 * Writes the unit perpendicular of the segment into `normal`: the direction (y1 - y2, x2 -
	 * x1), normalized. Axis-aligned segments use `signum` instead of `hypot`. For example, (0,0)
	 * to (3,4) gives (-0.8, 0.6). Equal points give (0, 0).
	 */
	public static void computeNormal(float x1, float y1, float x2, float y2, float[] normal)
	{
		float nx = y1 - y2;
		float ny = x2 - x1;
		
		if (nx == 0)
		{
			//	use sign of x2 - x1 as y component of normal
			ny = Math.signum(ny);
		}
		else if (ny == 0)
		{
			//	use sign of y1 - y2 as x component of normal
			nx = Math.signum(nx);
		}
		else
		{
			float distance = (float)Math.hypot(nx, ny);
			nx /= distance;
			ny /= distance;
		}
		
		normal[0] = nx;
		normal[1] = ny;
	}
	
	/**
	 * Draws two thin wavy lines rather than straight ones: one copy of the same wavy path on each
	 * side of the segment, each c away along the normal.
	 */
	public void drawDoubleLine(float x1, float y1, float x2, float y2)
	{
		//	double wavy lines
		//	draw the wavy path twice, shifted to both sides along the normal
		
		float width = pen.getStrokeWidth();
		float c = width / 2;
		
		c = (c < 1) ? 1 : c;
		
		PdfPath2 path = buildWavyPath(x1, y1, x2, y2, c);
		
		if (path != null)
		{
			//	compute the normal for that path
			float[] normal = pathPoints;
			computeNormal(x1, y1, x2, y2, normal);
			
			normal[0] *= c;
			normal[1] *= c;
			
			pen.setStyle(Paint.Style.STROKE);
			pen.setStrokeWidth(c);
			path.offset(normal[0], normal[1]);
			drawPath(path, pen);
			
			// Moves the path from +normal to -normal in one step. The path is left offset
			// afterwards, which is harmless because it is not reused.
			path.offset(-2 * normal[0], -2 * normal[1]);
			drawPath(path, pen);
			
			pen.setStrokeWidth(width);
		}
	}
	
	/**
	 * Draws two straight lines at ±c from the segment, where c is two-thirds of the width with a
	 * minimum of 1. The stroke width is set to c and restored afterwards.
	 */
	public void drawParallelLines(float x1, float y1, float x2, float y2)
	{
		float width = pen.getStrokeWidth();
		float c = width * 0.66f;
		
		c = (c < 1) ? 1 : c;
		
		//	compute the normal for that line
		float[] normal = pathPoints;
		computeNormal(x1, y1, x2, y2, normal);
		
		normal[0] *= c;
		normal[1] *= c;
		
		pen.setStrokeWidth(c);
		strokeLine(x1 + normal[0], y1 + normal[1], x2 + normal[0], y2 + normal[1]);
		strokeLine(x1 -normal[0], y1 - normal[1], x2 - normal[0], y2 - normal[1]);
		pen.setStrokeWidth(width);
	}
	
	public void strokeRect(BoxRect bounds)
	{
		Rect rect = toRect(bounds);
		pen.setStyle(Paint.Style.STROKE);
		drawRect(rect, pen);
	}
	
	public void fillRect(BoxRect bounds)
	{
		Rect rect = toRect(bounds);
		// Clears the paint flags and the shader so the rectangle is filled with the plain current
		// color.
		pen.setFlags(0);
		pen.setShader(null);
		pen.setStyle(Paint.Style.FILL);
		
		drawRect(rect, pen);
	}
	
	public void setColor(int color)
	{
		pen.setColor(color);
	}
	
	public int getColor()
	{
		return pen.getColor();
	}
	
	//	translations
	
	public float unitsToPixels(int units)
	{
		// Converts at 6350 units per pixel at zoom 1. For example, 12700 units at zoom 2 gives
		// 12700 / 6350 × 2 = 4 pixels. The `pixelsToUnits` method below inverts this and truncates
		// toward zero.
		return units / 6350f * zoom;
	}
		
	public int pixelsToUnits(float pixels)
	{
		return (int)(pixels * 6350 / zoom);
	}
		
	/**
	 * Like `pixelsToUnits`, but ignores the user scale factor and divides only by display density.
	 */
	public int densityToUnits(float pixels)
	{
		return (int)(pixels * 6350 / displayMetrics.density);
	}
	
	public float scaleDistance(float original)
	{
		// Returns twice the zoomed value, unlike `scaleValue`.
		return original * zoom * 2;
	}
	
	/**
	 * Tenths of a unscaled pixel. For example, 15 pixels at zoom 3 gives 50 tenths, and
	 * `tenthsToPixels(50)` returns 15 again.
	 */
	public int pixelsToTenths(float pixels)
	{
		return (int)(pixels * 10 / zoom);
	}

	public int densityToTenths(float pixels)
	{
		return (int)(pixels * 10 / displayMetrics.density);
	}
	
	public float tenthsToPixels(int tenths)
	{
		return tenths * zoom / 10;
	}
	
	//	translations
	
	public float scaleValue(float original)
	{
		return original * zoom;
	}
	
	//	getters and setters
	
	public void setStrokeWidth(float width)
	{
		pen.setStrokeWidth(width);
	}
	
	public float getStrokeWidth()
	{
		return pen.getStrokeWidth();
	}
	
	public DisplayMetrics getDisplayMetrics()
	{
		return displayMetrics;
	}
	
	//	text painting
	
	public void drawChars(char[] text, int offset, int count, float x, float y, OwnedTextPaint paint)
	{
		drawCharsLayer(text, offset, count, x, y, paint, getLayer());
	}
	
	public void drawText(CharSequence text, int offset, int count, float x, float y, OwnedTextPaint paint)
	{
		drawTextLayer(text, offset, count, x, y, paint, getLayer());
	}
	
	public void drawCharsPositioned(char[] text, int offset, int count, float[] positions, OwnedTextPaint paint)
	{
		drawCharsPositionedLayer(text, offset, count, positions, paint, getLayer());
	}
	
	/**
	 * Always draws the whole sequence, from 0 to `text.length()`.
	 */
	public void drawTextRun(CharSequence text, float x, float y, OwnedTextPaint paint, String fontName, int style)
	{
		drawTextWithFont(text, 0, text.length(), x, y, paint, fontName, style);
	}
	
	public Bitmap getBitmap()
	{
		return bitmapProvider.getBitmap();
	}
	
	//	state information
	
	/**
	 * Saved state of a page canvas
	 *
	 */
	public static class CanvasState
	{
		int _flags;
	
		int alpha = 0;
		OwnedTextPaint pen;
		TextStyle layer;
		
		float zoom;
		
		/**
		 * Each saved state owns its own pen and layer copies, so restoring never aliases the live
		 * objects.
		 */
		public CanvasState(PageCanvas canvas)
		{
			pen = new OwnedTextPaint(canvas);
			layer = new TextStyle(canvas);
		}
		
		public void reset()
		{
			
		}
	}
	
	/**
	 * Reuses a pooled state when one is available and allocates through `createState` only
	 * otherwise. Every push must be matched by a `popState`.
	 */
	protected CanvasState pushState(int flags)
	{
		CanvasState state;
		
		if (!statePool.isEmpty())
		{
			state = statePool.remove(statePool.size() - 1);
			state.reset();
		}
		else
		{
			state = createState();
		}
		
		state._flags = flags;
		activeStates.add(state);
		
		return state;
	}
	
	/**
	 * Pops the most recent state and returns it to the pool. Calling it with no active state
	 * throws an `IndexOutOfBoundsException` from the list.
	 */
	protected CanvasState popState()
	{
		CanvasState state = activeStates.remove(activeStates.size() - 1);
		statePool.add(state);
		
		return state;
	}
	
	public void setAlpha(int val)
	{
		// Clamps to 0..255. For example, 300 becomes 255 and -5 becomes 0. It then marks all layer
		// entries dirty so they pick up the new value.
		alpha = val < 0 ? 0 : val > 255 ? 255 : val;
		layer.markAllDirty();
	}
	
	public int getAlpha()
	{
		return alpha;
	}
	
	/**
	 * Treats `alpha` as an amount of transparency to add, scaling the color's own alpha by (255 -
	 * alpha) / 255. For example, an opaque color with alpha 51 gets 255 × 204 / 255 = 204. The RGB
	 * bits are kept unchanged.
	 */
	public static int withAlpha(int argb, int alpha)
	{
		int newAlpha = (argb >> 24) & 0xFF;
		newAlpha = (newAlpha * (255 - alpha)) / 255;
		return (newAlpha << 24) | (argb & 0x00FFFFFF);
	}
	
	protected void saveTo(CanvasState state)
	{
		// Only a state whose flags equal exactly `CLIP_SAVE_FLAG` records pen, layer, alpha and
		// zoom. Any other flag value stores nothing.
		if (state._flags == Canvas.CLIP_SAVE_FLAG)
		{
			state.pen.set(pen);
			state.pen.setOwner(this);
			
			state.alpha = alpha;
			layer.copyTo(state.layer);
			
			state.zoom = zoom;
		}
	}

	protected void copyFrom(CanvasState state)
	{
		if (state._flags == Canvas.CLIP_SAVE_FLAG)
		{
			pen.set(state.pen);
			// Copying the saved pen also copies its owner, so the owner is reset to this canvas.
			pen.setOwner(this);
			
			alpha = state.alpha;
			state.layer.copyTo(layer);
			
			zoom = state.zoom;
		}
	}
	
	/**
	 * Drawing primitives that subclasses implement for their target surface. All the styled line
	 * and shape helpers above route through `drawLine`, `drawPath` and `drawRect`.
	 */
	public abstract void drawLine(float startX, float startY, float endX, float endY, OwnedTextPaint paint);
	public abstract void drawBitmap(Bitmap b, float left, float top, OwnedTextPaint paint);
	public abstract void drawRect(Rect rect, OwnedTextPaint paint);
	public abstract void drawRoundedRect(RectF rect, float rx, float ry, OwnedTextPaint paint);
	public abstract void drawRectF(RectF rect, OwnedTextPaint paint);
	public abstract void drawFilledRect(float left, float top, float right, float bottom, OwnedTextPaint paint);
	public abstract Shader createShader (IImageSource image, int imgWidth, int imgHeight, Integer width, Integer height, ArrayList<Bitmap> fillBitmaps, ImageCallback imageCallback);
	public abstract void drawImage(IImageSource image, int imageWidth, int imageHeight, RectF src, RectF dst, OwnedTextPaint paint, ImageCallback imageCallback);
	public abstract void clipPath(PdfPath2 path, Region.Op op);
	public abstract void drawPath(PdfPath2 path, OwnedTextPaint paint);
	public abstract void fillPath(PdfPath2 path);
	public abstract void clipBounds(BoxRect bounds);
	public abstract void drawTextLayer(CharSequence text, int offset, int count, float x, float y, OwnedTextPaint paint, TextStyle layer);
	public abstract void drawTextWithFont(CharSequence text, int offset, int count, float x, float y, OwnedTextPaint paint, String fontName, int style);
	public abstract void drawCharsLayer(char[] text, int offset, int count, float x, float y, OwnedTextPaint paint, TextStyle layer);
	public abstract void drawCharsPositionedLayer(char[] text, int offset, int count, float[] positions, OwnedTextPaint paint, TextStyle layer);
	
	/**
	 * Called by `pushState` only when the pool is empty, so subclasses can return their own
	 * `CanvasState` subtype.
	 */
	protected abstract CanvasState createState();
	
	public abstract Matrix mapMatrix(Matrix matrix);
	public abstract void concat(Matrix matrix);
	public abstract void scale(float sx, float sy);
	public abstract void translate(float dx, float dy);
	public abstract void rotate (float degrees, float px, float py);
	public abstract void setMatrix (Matrix matrix);
	
	/**
	 * Subclasses are expected to pair these with `pushState`/`popState` and `saveTo`/`copyFrom` to
	 * keep pen and zoom in step with the surface's own save stack.
	 */
	public abstract int save();
	public abstract int save(int flags);
	public abstract void restore();
	public abstract void restoreToCount(int count);
	
	//	factories
	public abstract PdfPath2 createPath();
}
