/*
 * Translates canvas-style drawing calls (lines, rectangles, filled paths, bitmaps and text) into
 * PDF content-stream operators on a PdfWriter. Transform and clip changes are held as pending
 * state in currentState and written out only by applyMatrixAndClip, which each drawing method
 * calls first. baseState mirrors what is already in effect in the PDF: clip rectangles at
 * graphics-state depth 1 and the transform at depth 2. save and restore keep snapshots on a
 * Java-side stack and reuse popped objects from a pool, writing no PDF save or restore themselves.
 * Paths are recorded by PathRecorder and replayed as PDF path operators when filled, and
 * setPageSize begins a page that finish ends.
 */
package com.fenlerel.office.excel.pdfExport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.WindowManager;

import com.fenlerel.android.drawing.DashPattern;
import com.fenlerel.font.FontFinder;
import com.fenlerel.font.FontNameResolver;
import com.fenlerel.office.excel.chart.CanvasPainter;
import com.fenlerel.office.pdfExport.EmbeddedFont;
import com.fenlerel.office.pdfExport.PdfImage;
import com.fenlerel.office.pdfExport.PdfObjectCache;
import com.fenlerel.office.pdfExport.PdfPattern;
import com.fenlerel.office.pdfExport.PdfResourceDict;
import com.fenlerel.office.pdfExport.PdfWriter;

import java.util.ArrayList;

public class PdfCanvas extends CanvasPainter {

	private static final boolean SDK_AT_LEAST_4 = Integer
			.parseInt(Build.VERSION.SDK) >= 4;

	/**
	 * Stack of absolute snapshots pushed by save and popped by restore; its size is the save count
	 * that save returns.
	 */
	protected ArrayList<GraphicsState> savedStates = new ArrayList<GraphicsState>();
	/**
	 * Popped snapshots kept for reuse by pushState.
	 */
	protected ArrayList<GraphicsState> statePool = new ArrayList<GraphicsState>();
	/**
	 * Transform and clip rectangles already written to the PDF: clip paths at writer depth 1 and
	 * the matrix at depth 2.
	 */
	private GraphicsState baseState = new GraphicsState();
	/**
	 * Changes made since the last flush; its matrix and clips add to baseState unless the matching
	 * overridden flag says they replace it.
	 */
	private GraphicsState currentState = new GraphicsState();

	/**
	 * Scratch objects reused by clipRect, transformRect and modifyCtm so those calls allocate
	 * nothing.
	 */
	private Matrix tmpMatrix = new Matrix();
	private RectF tmpRect = new RectF();
	float[] tmpPoints = new float[4];

	private float[] ctmValues = new float[9];

	protected DisplayMetrics displayMetrics;

	private PdfWriter writer;

	/**
	 * True when currentState.clipRects replaces the clip in baseState instead of intersecting with
	 * it; applyMatrixAndClip then unwinds to depth 0 to drop the old clip.
	 */
	private boolean clipOverridden;
	/**
	 * True when currentState.matrix is absolute rather than relative to baseState.matrix.
	 */
	private boolean matrixOverridden;

	/**
	 * Holds every bitmap passed to drawBitmap for the lifetime of this canvas.
	 */
	protected ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public PdfCanvas(PdfWriter writer) {
		super(null);
		this.writer = writer;

		// Filled in by setPageSize from the default display.
		displayMetrics = new DisplayMetrics();
	}

	/**
	 * Copies the rectangle because clipRect passes its reused tmpRect. INTERSECT just appends,
	 * since PDF clip paths accumulate by intersection. REPLACE drops the pending rects; if the new
	 * rect is exactly the single rect already in baseState nothing changes, otherwise it is marked
	 * as overriding.
	 */
	private void updateClip(RectF rect, Region.Op operation) {
		RectF rectCpy = new RectF(rect);

		switch (operation) {
		case INTERSECT:
			currentState.clipRects.add(rectCpy);
			break;
		case REPLACE:
			currentState.clipRects.clear();
			if ((baseState.clipRects.size() != 1)
					|| (!baseState.clipRects.get(0).equals(rectCpy))) {
				clipOverridden = true;
				currentState.clipRects.add(rectCpy);
			} else {
				clipOverridden = false;
			}
			break;
		default:
			// Only INTERSECT and REPLACE are handled; any other op trips the assertion when
			// assertions are enabled and is otherwise ignored.
			assert (false);
			break;
		}
	}

	/**
	 * Flushes the pending matrix and clip into the PDF and leaves the writer at graphics-state
	 * depth 2. When only a relative matrix is pending at depth 2, it is appended with one cm. When
	 * new clips or an absolute matrix are pending, one restore returns to depth 1, clips are added
	 * there, a save reopens depth 2 and the whole base matrix is rewritten. A replaced clip needs
	 * a second restore, to depth 0, so the old clip is gone. Example: translate(10, 20) followed
	 * by drawLine at depth 2 with no clips writes only "1 0 0 1 10 20 cm".
	 */
	private void applyMatrixAndClip() {
		if (writer.getGraphicsStateDepth() == 2) {
			if (matrixOverridden || clipOverridden
					|| (!currentState.clipRects.isEmpty())) {
				writer.restoreGraphicsState();
			}
			if (clipOverridden) {
				writer.restoreGraphicsState();
			}
		} else {
			// At depth 0 none of our clip or matrix is in effect, so the base values are folded
			// into the pending state and rewritten from scratch.
			assert (writer.getGraphicsStateDepth() == 0);
			if (!clipOverridden) {
				currentState.clipRects
						.addAll(0, baseState.clipRects);
			}
			if (!matrixOverridden) {
				currentState.matrix.postConcat(baseState.matrix);
			}
			baseState.clipRects.clear();
			baseState.matrix.reset();
		}

		// Opens the clip level, depth 1.
		if (writer.getGraphicsStateDepth() == 0) {
			writer.saveGraphicsState();
		}

		Matrix matrix = currentState.matrix;

		// At depth 1 no cm of ours is in effect, so clips go in here in page coordinates, as
		// clipRect stored them.
		if (writer.getGraphicsStateDepth() == 1) {

			if (clipOverridden) {
				baseState.clipRects.clear();
			}

			int clipRectsCount = currentState.clipRects.size();
			for (int i = 0; i < clipRectsCount; i++) {
				RectF rect = currentState.clipRects.get(i);
				addRectPath(rect);
				baseState.clipRects.add(rect);
			}
			writer.saveGraphicsState();

			// An absolute matrix becomes the base as it is; a relative one is pre-concatenated
			// onto the base and the full product is written, since any earlier cm was popped.
			if (matrixOverridden) {
				baseState.matrix.set(matrix);
			} else {
				baseState.matrix.preConcat(matrix);
				matrix = baseState.matrix;
			}
		} else {
			// Still at depth 2, so the earlier cm is in effect and only the relative matrix is
			// appended.
			baseState.matrix.preConcat(matrix);
		}

		assert (writer.getGraphicsStateDepth() == 2);
		// No cm is written for the identity.
		if (!matrix.isIdentity()) {
			modifyCtm(matrix);
		}
		// Pending state is consumed; later changes start from the new base.
		currentState.matrix.reset();
		currentState.clipRects.clear();
		clipOverridden = false;
		matrixOverridden = false;
	}

	/**
	 * The arc is written as a lineTo to its start point, followed by cubic Bezier segments. The
	 * sweep is limited to one full turn either way, so a 360-degree sweep draws the whole oval.
	 */
	private void arcTo(RectF bounds, float startAngle, float sweepAngle) {
		// The clamp caps the arc at four 90-degree segments.
		sweepAngle = Math.max(-360.0f, Math.min(360.0f, sweepAngle));

		// a and b are the semi-axes of the ellipse
		float a = (bounds.right - bounds.left) / 2.0f;
		float b = (bounds.bottom - bounds.top) / 2.0f;
		// center of oval
		float xCenter = bounds.left + a;
		float yCenter = bounds.top + b;

		// Only the start angle is reduced modulo 360; the sweep keeps its sign, so a negative
		// sweep runs backwards.
		float angle = toRadians(startAngle % 360.0f);
		float cos1 = FloatMath.cos(angle);
		float sin1 = FloatMath.sin(angle);

		// Connects the current point to the arc start.
		writer.lineTo(xCenter + a * cos1, yCenter + b * sin1);

		// the arc is split into Bezier segments of at most 90 degrees
		int fragmentsCount = (int) FloatMath.ceil(Math.abs(sweepAngle / 90.0f));
		// Example: a sweep of 200 gives ceil(2.22) = 3 segments of about 66.7 degrees each; a zero
		// sweep gives no segments and only the lineTo.
		final float anglePerBezierIntervalRad = toRadians(sweepAngle)
				/ fragmentsCount;

		float cos2, sin2;
		float t;
		// sin(h)/(1+cos(h)) equals tan(h/2), so t is 4/3·tan(θ/4), the usual control distance for
		// a circular arc of θ on the unit circle; a 90-degree segment gives t ≈ 0.5523. Scaling by
		// a and b then stretches it onto the ellipse.
		for (int i = 0; i < fragmentsCount; i++) {
			// distance of the control points along the tangents
			t = 1.3333334f * FloatMath.sin(anglePerBezierIntervalRad / 2.0f)
					/ (1.0f + FloatMath.cos(anglePerBezierIntervalRad / 2.0f));
			angle += anglePerBezierIntervalRad;
			cos2 = FloatMath.cos(angle);
			sin2 = FloatMath.sin(angle);

			// The first control point moves from the segment start along its tangent (−sin, cos)
			// by t and the second moves back from the end along its tangent; both are scaled by
			// the semi-axes about the center.
			curveTo(xCenter + (cos1 - t * sin1) * a, yCenter + (sin1 + cos1 * t) * b,
					xCenter + (t * sin2 + cos2) * a, yCenter + (sin2 - t * cos2) * b,
					xCenter + cos2 * a, yCenter + sin2 * b);

			// The segment end becomes the next segment's start.
			cos1 = cos2;
			sin1 = sin2;
		}
	}

	/**
	 * Converts degrees to radians in float; 90 gives about 1.5708.
	 */
	public static float toRadians(float angle) {
		return (float) (angle * (Math.PI / 180.0f));
	}

	private void curveTo(float cx1, float cy1, float cx2, float cy2, float x,
			float y) {
		writer.curveTo(cx1, cy1, cx2, cy2, x, y);
	}

	private void drawCurrentPath(Path.FillType fillType, Paint paint) {
		drawCurrentPath(fillType, paint, paint.getStyle());
	}

	/**
	 * Paints the path already built in the writer with one operator chosen from the style: FILL
	 * gives f, FILL_AND_STROKE gives B, STROKE and anything else give S, and EVEN_ODD filling
	 * appends *, giving f* or B*. Stroke and fill settings are written only for the parts that
	 * operator uses.
	 */
	private void drawCurrentPath(Path.FillType fillType, Paint paint, Paint.Style style) {
		String operator = "S";
		boolean stroke = false;
		boolean fill = false;

		switch (style) {
		case FILL:
			operator = "f";
			fill = true;
			break;
		case FILL_AND_STROKE:
			operator = "B";
			stroke = true;
			fill = true;
			break;
		case STROKE:
		default:
			operator = "S";
			stroke = true;
			break;
		}


		// Android caps and joins map onto PDF's numeric codes: butt 0, round 1, square 2; miter 0,
		// round 1, bevel 2. The miter limit is sent only for miter joins.
		if (stroke) {
			switch (paint.getStrokeCap()) {
			case BUTT:
				writer.setLineCap(0);
				break;
			case ROUND:
				writer.setLineCap(1);
				break;
			case SQUARE:
				writer.setLineCap(2);
				break;
			}

			switch (paint.getStrokeJoin()) {
			case BEVEL:
				writer.setLineJoin(2);
				break;
			case MITER:
				writer.setLineJoin(0);
				writer.setMiterLimit(paint.getStrokeMiter());
				break;
			case ROUND:
				writer.setLineJoin(1);
				break;
			}

			writer.setLineWidth(paint.getStrokeWidth());
			Shader shader = paint.getShader();
			// A PatternRef shader selects a PDF pattern; any other shader is ignored and the paint
			// colour is used.
			if (shader instanceof PdfPattern.PatternRef) {
				writer.setStrokePattern((((PdfPattern.PatternRef) shader).getPattern()));
			} else {
				int paintColor = paint.getColor();
				writer.setStrokeColor(paintColor);
			}

			PathEffect pathEffect = paint.getPathEffect();
			if (pathEffect instanceof DashPattern) {
				DashPattern dashPattern = (DashPattern) pathEffect;
				writer.setDash(dashPattern.getIntervals(),
						dashPattern.getPhase());
			} else {
				// Clears any dash left by an earlier stroke, since dash settings persist in the
				// PDF graphics state.
				writer.setDash(null, 0);
			}
		}

		if (fill) {
			Shader shader = paint.getShader();

			if (shader instanceof PdfPattern.PatternRef) {
				writer.setFillPattern(((PdfPattern.PatternRef) shader).getPattern());
			} else {
				int paintColor = paint.getColor();
				writer.setFillColor(paintColor);
			}

			// A null fill type keeps the nonzero-winding operator.
			if (fillType != null) {
				assert ((fillType == Path.FillType.WINDING) || (fillType == Path.FillType.EVEN_ODD));
				if (fillType == Path.FillType.EVEN_ODD) {
					operator += "*";
				}
			}
		}

		writer.writeOperator(operator);
	}

	/**
	 * Appends a closed rectangle subpath and ends it with W n, which intersects the clip with it
	 * without painting; each call narrows the clip further.
	 */
	private void addRectPath(RectF rect) {
		writer.moveTo(rect.left, rect.top);
		writer.lineTo(rect.right, rect.top);
		writer.lineTo(rect.right, rect.bottom);
		writer.lineTo(rect.left, rect.bottom);
		writer.lineTo(rect.left, rect.top);
		writer.closePath();

		writer.writeOperator("W");
		writer.writeOperator("n");
	}

	/**
	 * Writes the matrix as PDF cm operands a b c d e f. Android stores [scaleX skewX transX; skewY
	 * scaleY transY], while PDF maps x' = a·x + c·y + e and y' = b·x + d·y + f, hence the order
	 * scaleX, skewY, skewX, scaleY. Perspective terms are not written.
	 */
	private void modifyCtm(Matrix matrix) {
		float values[] = this.ctmValues;
		matrix.getValues(values);
		writer.writeFloat(values[Matrix.MSCALE_X]);
		writer.writeFloat(values[Matrix.MSKEW_Y]);
		writer.writeFloat(values[Matrix.MSKEW_X]);
		writer.writeFloat(values[Matrix.MSCALE_Y]);
		writer.writeFloat(values[Matrix.MTRANS_X]);
		writer.writeFloat(values[Matrix.MTRANS_Y]);
		writer.writeOperator("cm");
	}

	/**
	 * Emits one BT…ET text object for text[start, end) with its baseline at (x, y); nothing is
	 * written for an empty range or a null font name. Glyphs go out as two-byte glyph indices, and
	 * each run of characters sharing a font shares one string and one Tj.
	 */
	private void writeTextObj(CharSequence text, int start, int end, float x,
			float y, String name, int style, Paint paint) {

		if (start >= end || name == null) {
			return;
		}
		applyMatrixAndClip();
		PdfResourceDict resourceDict = writer.getResources();
		PdfObjectCache objCache = writer.getObjectCache();
		EmbeddedFont primaryFont = objCache.getFont(name);
		float size = paint.getTextSize();
		float skewX = paint.getTextSkewX();
		boolean fakeBoldText = paint.isFakeBoldText();
		int color = paint.getColor();

		writer.setFillColor(color);
		// Fake bold uses rendering mode 2, fill then stroke, with a one-unit round stroke in the
		// text colour to thicken the glyphs; mode 0 fills only.
		if (fakeBoldText)
		{
			writer.setStrokeColor(color);
			writer.setLineCap(1); // round brushes
			writer.setLineJoin(1); // round corners
			writer.setLineWidth(1f);
			writer.setTextRenderingMode(2);
		} else {
			writer.setTextRenderingMode(0);
		}
		// Text matrix [1 0 -skewX -1 x y]: the -1 flips the y axis so glyphs stand upright in the
		// canvas's y-down coordinates, and negating the skew keeps Android's negative skewX
		// leaning glyphs to the right.
		writer.writeOperator("BT");
		writer.writeInt(1);
		writer.writeInt(0);
		writer.writeFloat(-skewX);
		writer.writeInt(-1);
		writer.writeFloat(x);
		writer.writeFloat(y);
		writer.writeOperator("Tm");

		EmbeddedFont lastFont = null;
		int textLen = end;
		for (int i = start; i < textLen;) {
			// Each code point starts from the primary font; a glyph index of zero or less means
			// the glyph is missing, and FontFinder is asked for a font covering it in the same
			// style.
			EmbeddedFont currentFont = primaryFont;
			int codePoint = Character.codePointAt(text, i);
			int charIndex = currentFont.getGlyphIndex(codePoint);
			if (charIndex <= 0) {
				FontFinder finder = FontFinder.getInstance();
				String fontName = finder.getFont(codePoint, style);
				if (fontName != null) {
					currentFont = objCache.getFont(fontName);
					charIndex = currentFont.getGlyphIndex(codePoint);
				}
			}

			// A font change ends the open string with Tj, except before the first glyph, and
			// selects the new font at the paint's text size.
			if (lastFont != currentFont) {
				if (i > start) {
					writer.endString();
					writer.writeOperator("Tj");
				}

				resourceDict.writeFont(writer, currentFont);
				writer.writeFloat(size);
				writer.writeOperator("Tf");
				writer.beginString();
			}
			lastFont = currentFont;
			// High byte then low byte; glyph 300 is written as 1 and 44.
			writer.writeByte(charIndex >> 8);
			writer.writeByte(charIndex);

			// Advances two chars for a surrogate pair.
			i += Character.charCount(codePoint);

			// The final glyph closes the string and the text object.
			if (i >= end) {
				writer.endString();
				writer.writeOperator("Tj");
				writer.writeOperator("ET");
				break;
			}
		}
	}

	/**
	 * Uses the inherited paint field.
	 */
	@Override
	public void drawLine2(float startX, float startY, float stopX, float stopY) {
		drawLine(startX, startY, stopX, stopY, paint);
	}

	/**
	 * The resolution passed to beginPage is density times 160, Android's baseline dpi, so a
	 * density of 2.0 gives 320. Must be called before drawing on the page.
	 */
	public void setPageSize(int width, int height, Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		writer.beginPage(width, height, displayMetrics.density
				* 160.0f);
	}

	/**
	 * Draws the bitmap into the rectangle src as a PDF image XObject, which PDF paints in the unit
	 * square.
	 */
	public void drawBitmap(Bitmap bitmap, Rect src) {
		bitmaps.add(bitmap);
		applyMatrixAndClip();

		PdfObjectCache objectCache = writer.getObjectCache();
		PdfImage image = objectCache.getBitmapImage(bitmap);

		float dx = src.left;
		float dy = src.top;
		float sx = src.width();
		float sy = src.height();

		// The cm maps the unit square onto the rectangle with y flipped: src (10, 20)–(110, 70)
		// gives 100 0 0 -50 10 70, so the image's top row lands at y = 20. The surrounding save
		// and restore keep this cm out of the depth-2 matrix tracked by baseState.
		writer.saveGraphicsState();
		writer.writeFloat(sx);
		writer.writeInt(0);
		writer.writeInt(0);
		writer.writeFloat(-sy);
		writer.writeFloat(dx);
		writer.writeFloat(dy + sy);
		writer.writeOperator("cm");
		PdfResourceDict resourceDict = writer.getResources();
		resourceDict.writeImage(writer, image);
		writer.writeOperator("Do");
		writer.restoreGraphicsState();
	}

	@Override
	public void fillRect(Rect src, int fillColor) {
		Paint.Style saveStyle = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);

		drawRect(src, paint);
		paint.setStyle(saveStyle);
	}

	/**
	 * Stores the clip in page coordinates by mapping it through the combined pending and base
	 * matrix, because applyMatrixAndClip writes clips at depth 1 where no cm of ours is in effect.
	 * Only the left-top and right-bottom corners are mapped.
	 */
	public void clipRect(Rect rect, Region.Op operation) {
		tmpRect.set(rect);
		getCombinedMatrix(tmpMatrix);
		if (!tmpMatrix.isIdentity()) {
			transformRect(tmpRect, tmpMatrix);
		}
		updateClip(tmpRect, operation);
	}

	@Override
	public void fillPath(PathSink path, int color) {
		if (path != null) {
			PathRecorder pathRecorder = (PathRecorder) path;
			paint.setColor(color);
			Paint.Style saveStyle = paint.getStyle();
			paint.setStyle(Paint.Style.FILL);

			applyMatrixAndClip();

			int count = pathRecorder.size();
			for (int i = 0; i < count; ++i) {
				PathRecorder.PathElement el = pathRecorder.getElement(i);
				if (el != null) {
					switch (el._type) {
					case 2: // arc
						PathRecorder.ArcElement arc = (PathRecorder.ArcElement) el;
						arcTo(arc.bounds, arc.startAngle, arc.sweepAngle);
						break;
					case 1: // line
						PathRecorder.LineElement line = (PathRecorder.LineElement) el;
						writer.lineTo(line.x, line.y);
						break;
					case 0: // move
						PathRecorder.MoveElement move = (PathRecorder.MoveElement) el;
						writer.moveTo(move.x, move.y);
						break;
					}
				}
			}

			writer.closePath();
			drawCurrentPath(Path.FillType.WINDING, paint);
			paint.setStyle(saveStyle);
		}
	}

	/**
	 * Maps the two corner points in place through the matrix, reusing tmpPoints.
	 */
	private void transformRect(RectF rect, Matrix matrix) {
		tmpPoints[0] = rect.left;
		tmpPoints[1] = rect.top;
		tmpPoints[2] = rect.right;
		tmpPoints[3] = rect.bottom;
		matrix.mapPoints(tmpPoints);
		rect.left = tmpPoints[0];
		rect.top = tmpPoints[1];
		rect.right = tmpPoints[2];
		rect.bottom = tmpPoints[3];
	}

	/**
	 * Takes the style from the paint's typeface, NORMAL when there is none, and resolves a font
	 * name for that style alone.
	 */
	public void drawText(CharSequence text, float x, float y, TextPaint textPaint) {
		Typeface tf = textPaint.getTypeface();
		int style = Typeface.NORMAL;
		if (tf != null)
		{
			style = tf.getStyle();
		}
		String name = FontNameResolver.getInstance().resolveName(null,  style);
		writeTextObj(text, 0, text.length(), x, y, name, style, textPaint);
	}

	/**
	 * Same, with the style given by the caller.
	 */
	public void drawText(CharSequence text, int start, int end, float x, float y,
			Paint paint, int style) {
		String name = FontNameResolver.getInstance().resolveName(null,  style);
		writeTextObj(text, start, end, x, y, name, style, paint);
	}

	@Override
	public void drawString(String value, float x, float y) {
		if ((value != null)) {

			int len = value.length();

			if (len > 0) {
				Typeface tf = textPaint.getTypeface();
				if (tf == null) {
					setNormalTypeface();
					tf = textPaint.getTypeface();
				}
				drawText(value, 0, len, x, y, textPaint, tf.getStyle());
			}
		}
	}

	@Override
	public void drawEllipsizedText(String value, float x, float y, float width) {
		if ((value == null) || (value.length() <= 0)) {
			return;
		}

		String ellipsis = "...";
		String str = ellipsis + value;

		int len = str.length();
		float[] widths = new float[len];
		textPaint.getTextWidths(str, widths);
		float textWidth = 0;
		int i = 0;
		for (; i < len; i++) {
			textWidth += widths[i];
			if (textWidth >= width) {
				break;
			}
		}
		// spaceIndex minus 4 is the number of value characters kept before the ellipsis: a width
		// first reached at i = 10 keeps 5. Below 4, value becomes "..." only when it is longer
		// than 6 characters and is otherwise drawn unchanged; for i of 0 or 1 nothing is drawn.
		int spaceIndex = i - 1;
		if (i >= len) {
			drawText(value, x, y, textPaint);
		} else if (spaceIndex > 0) {
			if (spaceIndex < 4) {
				if (value.length() > (ellipsis.length() * 2)) {
					value = ellipsis;
				}
			} else {
				spaceIndex -= 4;
				value = value.substring(0, spaceIndex) + ellipsis;
			}
			drawText(value, x, y, textPaint);
		}
	}

	@Override
	public void drawWrappedText(String text, Rect rect, int align) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}

		final int BREAK = '\n';

		int len = text.length();
		float[] widths = new float[len];
		textPaint.getTextWidths(text, widths);
		int i = 0;
		float textWidth = 0;
		float x;
		int start = 0;
		int spaceIndex = 0;
		float width = rect.width();
		float y = rect.top;
		float dlt = textPaint.getFontSpacing();
		// ascent is negative, so subtracting it moves from the top of rect down to the first
		// baseline; an ascent of -9 puts it at top + 9.
		y -= textPaint.getFontMetrics().ascent;// drawText requires baseline

		float lastSpaceWidth = 0;

		// clip to the rect
		int count = save();
		// Undone by restoreToCount at the end, which removes this clip.
		clipRect(rect, Region.Op.INTERSECT);

		// used exclusively with drawRect function
		Rect delimRect = new Rect();

		while (i < len) {
			int scanStart = i;
			// full width of the scanned part of the line
			float lineWidth;
			// Scans to the end, a line break or an overflow; lastSpaceWidth holds the width before
			// the latest whitespace, the line's width if it breaks there.
			for (;;) {
				if (i >= len) {
					lineWidth = textWidth;
					textWidth = lastSpaceWidth;
					break;
				}
				if (isWhitespace(text.charAt(i))) {
					lastSpaceWidth = textWidth;
					spaceIndex = i;
				}
				if (text.charAt(i) == BREAK) {
					spaceIndex = i;
					i++;
					lineWidth = textWidth;
					break;
				}

				textWidth += widths[i];

				if (textWidth > width) {
					if (spaceIndex < start || !isWhitespace(text.charAt(spaceIndex))) {
						// no space on this line: break before the character that did not fit
						lastSpaceWidth = (i == scanStart) ? textWidth : textWidth - widths[i];
						spaceIndex = (i == scanStart) ? i + 1 : i;
					}
					if (i == scanStart) {
						i++;
					}
					lineWidth = textWidth;
					textWidth = lastSpaceWidth;
					break;
				}
				i++;
			}
			if (i >= len) {
				spaceIndex = len;
				textWidth = lineWidth;
			}
			// A break index of 0 draws the whole text at the top-left corner of rect and scanning
			// goes on.
			if (spaceIndex <= 0) {
				drawText(text, rect.left, rect.top, textPaint);
				lastSpaceWidth = textWidth;
				textWidth = lineWidth;
				continue;
			}

			// textWidth now holds the width of the text up to the break.
			switch (align) {
			case 1: // center
				x = rect.left + (width - textWidth) / 2f;
				break;
			case 2: // right
				x = rect.left + (width - textWidth);
				break;
			default:
				x = rect.left;
				break;
			}
			String str = text.substring(start, spaceIndex);
			textPaint.getTextBounds(text, start, spaceIndex, delimRect);
			// The box is the line's text bounds grown on each side by a quarter of its height, 3
			// units for a 12-unit-high line, then moved to the drawing position since
			// getTextBounds is relative to the origin.
			float inset = delimRect.height() / 4f;
			delimRect.left += x - inset;
			delimRect.top += y - inset;
			delimRect.right += x + inset;
			delimRect.bottom += y + inset;
			drawRect(delimRect, paint);
			drawText(str, x, y, textPaint);

			y += dlt;

			// Stops after the line that reached the end of the text.
			if (spaceIndex >= len) {
				break;
			}
			lastSpaceWidth = textWidth;
			textWidth = 0f;
			// past the space or line break that ended the line, if any
			i = start = (isWhitespace(text.charAt(spaceIndex)) || text.charAt(spaceIndex) == BREAK)
					? spaceIndex + 1 : spaceIndex;
		}
		restoreToCount(count);
	}

	/**
	 * Wraps like the other overload, with the given TextPaint, and draws underline and
	 * strike-through itself. The first baseline sits at top - ascent - descent, so ascent -9 and
	 * descent 2 put it at top + 7. A break at whitespace or '\n' sets newLine so that separator is
	 * skipped; an overflow without one breaks before the overflowing character, or after it when
	 * it is first on the line, and the next line starts there.
	 */
	public void drawWrappedText(String text, Rect rect, int align,
			TextPaint textPaint) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}

		final int BREAK = '\n';

		int len = text.length();
		float[] widths = new float[len];
		textPaint.getTextWidths(text, widths);
		int spaceIndex = 0;
		int start = 0;
		float textWidth = 0;
		float x;
		float width = rect.width();
		float y = rect.top;
		float dlt = textPaint.getFontSpacing();
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		y += -fm.ascent - fm.descent;// drawText requires baseline

		// clip to the rect
		int count = save();
		clipRect(rect, Region.Op.INTERSECT);

		float lastSpaceWidth = 0;
		boolean newLine = false;

		// Each line rescans from start with textWidth reset to zero.
		while (start < len) {
			newLine = false;
			int i;
			for (i = start; i < len; i++) {
				if (isWhitespace(text.charAt(i))) {
					lastSpaceWidth = textWidth;
					spaceIndex = i;
					newLine = true;
				}
				if (text.charAt(i) == BREAK) {
					newLine = true;
					spaceIndex = i;
					lastSpaceWidth = textWidth;
					break;
				}

				textWidth += widths[i];

				if (textWidth > width) {
					break;
				}
			}
			// Reaching the end takes the rest as the last line, with its full width used for
			// alignment and decorations.
			if (i >= len) {
				spaceIndex = len;
				lastSpaceWidth = textWidth;
			} else if (!newLine) {
				if (i == start) {
					i++;
					lastSpaceWidth = textWidth;
				} else {
					lastSpaceWidth = textWidth - widths[i];
				}
				spaceIndex = i;
			}
			// Happens only when the last break candidate is a whitespace or line break at index 0;
			// the whole text is then drawn as one line and wrapping stops.
			if (spaceIndex <= 0) {
				drawText(text, rect.left, y, textPaint);
				float lineXEnd = rect.left + textWidth;

				if (textPaint.isUnderlineText()) {
					float dy = y + fm.descent * 0.5f;
					drawLine(rect.left, dy, lineXEnd, dy, paint);
				}
				if (textPaint.isStrikeThruText()) {
					final float STRIKE_TRHU_HEIGHT = 0.25f;
					float dy = y + fm.ascent * STRIKE_TRHU_HEIGHT;
					drawLine(rect.left, dy, lineXEnd, dy, paint);
				}
				break;
			}

			switch (align) {
			case 1: // center
				x = rect.left + (width - lastSpaceWidth) / 2f;
				break;
			case 2: // right
				x = rect.left + (width - lastSpaceWidth);
				break;
			default:
				x = rect.left;
				break;
			}
			String str = text.substring(start, spaceIndex);
			drawText(str, x, y, textPaint);
			float lineXEnd = x + lastSpaceWidth;

			// Underline sits half the descent below the baseline; strike-through sits a quarter of
			// the ascent above it, ascent being negative, so 3 units up for an ascent of -12.
			if (textPaint.isUnderlineText()) {
				float dy = y + fm.descent * 0.5f;
				drawLine(x, dy, lineXEnd, dy, paint);
			}
			if (textPaint.isStrikeThruText()) {
				final float STRIKE_TRHU_HEIGHT = 0.25f;
				float dy = y + fm.ascent * STRIKE_TRHU_HEIGHT;
				drawLine(x, dy, lineXEnd, dy, paint);
			}

			y += dlt;
			textWidth = 0f;

			if (spaceIndex >= len) {
				break;
			}
			// After an overflow break start stays on the overflowing character; after whitespace
			// or '\n' it moves past it.
			start = spaceIndex;
			if (newLine) {
				start++;
			}
		}
		restoreToCount(count);
	}

	@Override
	public void drawBorder(Rect rect, int color) {
		paint.setColor(color);

		drawLine(rect.left, rect.top, rect.right, rect.top, paint);

		drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);

		drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);

		drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawRotatedText(String text, float x, float y) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}

		float lineSpace = getLineSpacing();

		final float SQRT2_2 = (float) (Math.sqrt(2) / 2);

		y += lineSpace / 2;
		float origin = (x - y) * SQRT2_2;
		float normal = (x + y) * SQRT2_2;

		save();
		rotate(-45);
		drawText(text, origin, normal, textPaint);
		restore();
	}

	/**
	 * Fills matrix with the map from drawing to page coordinates: the pending matrix, followed by
	 * the base matrix unless the pending one is absolute.
	 */
	public Matrix getCombinedMatrix(Matrix matrix) {
		matrix.set(currentState.matrix);
		if (!matrixOverridden) {
			matrix.postConcat(baseState.matrix);
		}
		return matrix;
	}

	@Override
	public int save() {
		int saveCount = savedStates.size();
		GraphicsState state = pushState();

		if (matrixOverridden) {
			state.matrix.set(currentState.matrix);
		} else {
			state.matrix.setConcat(baseState.matrix, currentState.matrix);
		}

		if (!clipOverridden) {
			int baseRectCount = baseState.clipRects.size();
			for (int i = 0; i < baseRectCount; i++) {
				state.clipRects.add(baseState.clipRects
						.get(i));
			}
		}

		int count = currentState.clipRects.size();
		for (int i = 0; i < count; i++) {
			state.clipRects.add(currentState.clipRects.get(i));
		}

		return saveCount;
	}

	@Override
	public void drawVerticalText(String text, float x, float y) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}
		save();
		rotate(-90f, x, y);
		drawText(text, x, y, textPaint);
		restore();
	}

	public void drawLine(float startX, float startY, float stopX, float stopY,
			Paint paint) {
		applyMatrixAndClip();
		writer.moveTo(startX, startY);
		writer.lineTo(stopX, stopY);
		drawCurrentPath(Path.FillType.WINDING, paint, Paint.Style.STROKE);
	}

	public void drawRect(float left, float top, float right, float bottom,
			Paint paint) {
		applyMatrixAndClip();
		writer.appendRect(left, top, right - left, bottom - top);
		drawCurrentPath(Path.FillType.WINDING, paint);
	}

	public void drawRect(Rect rect, Paint paint) {
		drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
	}

	/**
	 * Pops the latest snapshot; with no save outstanding, removing from the empty list throws. The
	 * snapshot matrix goes through setMatrix, which drops the override if it equals the base. A
	 * clip list equal element by element to the base needs nothing; any other becomes a pending
	 * override, so the next flush unwinds to depth 0 and rewrites the clip.
	 */
	public void restore() {
		GraphicsState state = popState();
		setMatrix(state.matrix);

		currentState.clipRects.clear();
		if (baseState.clipRects.equals(state.clipRects)) {
			clipOverridden = false;
		} else {
			int rectCount = state.clipRects.size();
			for (int i = 0; i < rectCount; i++) {
				currentState.clipRects.add(state.clipRects
						.get(i));
			}
			clipOverridden = true;
		}
	}

	@Override
	public void restoreToCount(int saveCount) {
		while (saveCount < savedStates.size()) {
			restore();
		}
	}

	/**
	 * Pre-multiplies the pending matrix, so the rotation applies to drawing coordinates before
	 * earlier pending transforms.
	 */
	public void rotate(float degrees) {
		currentState.matrix.preRotate(degrees, 0, 0);
	}

	public void rotate(float degrees, float px, float py) {
		currentState.matrix.preRotate(degrees, px, py);
	}

	/**
	 * A null matrix counts as identity. A matrix equal to the base leaves nothing pending; any
	 * other becomes an absolute override.
	 */
	public void setMatrix(Matrix matrix) {
		boolean equalsIdentity = (matrix == null) ? baseState.matrix
				.isIdentity() : baseState.matrix.equals(matrix);
		if (equalsIdentity) {
			currentState.matrix.reset();
			matrixOverridden = false;
		} else {
			currentState.matrix.set(matrix);
			matrixOverridden = true;
		}
	}

	public void translate(float dx, float dy) {
		currentState.matrix.preTranslate(dx, dy);
	}

	@Override
	public PathSink createPathBuilder() {
		return new PathRecorder();
	}

	/**
	 * Removes the top snapshot and parks it in the pool; the caller reads it before a later push
	 * can reuse it.
	 */
	protected GraphicsState popState() {
		int count = savedStates.size();
		GraphicsState state = savedStates.remove(count - 1);
		statePool.add(state);
		return state;
	}

	/**
	 * Reuses a pooled state when there is one, clearing its clip list; the matrix is left because
	 * save overwrites it.
	 */
	protected GraphicsState pushState() {
		GraphicsState state;
		int count = statePool.size();
		if (count > 0) {
			state = statePool.remove(count - 1);
			state.reset();
		} else {
			state = createState();
		}
		savedStates.add(state);
		return state;
	}

	/**
	 * Factory hook so subclasses can supply their own state objects.
	 */
	protected GraphicsState createState() {
		return new GraphicsState();
	}

	public void finish() {
		writer.endPage();
	}

	/**
	 * Records move, line and arc commands for fillPath to replay, tracking the current point for
	 * rLineTo.
	 */
	public static class PathRecorder implements PathSink {
		protected ArrayList<PathElement> _elements = new ArrayList<PathElement>();

		protected float currentX = 0;
		protected float currentY = 0;

		@Override
		public void arcTo(RectF bounds, float startAngle, float sweepAngle) {
			startAngle = startAngle % 360.0f;
			float xCenter = bounds.left
					+ ((bounds.right - bounds.left) / 2.0f);
			float yCenter = bounds.top + ((bounds.bottom - bounds.top) / 2.0f);
			float a = (bounds.right - bounds.left) / 2.0f;
			float b = (bounds.bottom - bounds.top) / 2.0f;
			float angle = toRadians(startAngle);
			float cos2, sin2;
			// line to the start point of the arc
			lineTo(xCenter + a * FloatMath.cos(angle), yCenter + b
					* FloatMath.sin(angle));

			angle = toRadians((startAngle + sweepAngle) % 360.0f);
			cos2 = FloatMath.cos(angle);
			sin2 = FloatMath.sin(angle);

			currentX = (xCenter + a * cos2);
			currentY = (yCenter + b * sin2);

			ArcElement element = new ArcElement(bounds, startAngle, sweepAngle);
			_elements.add(element);
		}

		public PathElement getElement(int index) {
			if ((_elements != null) && (index >= 0) && (index < _elements.size())) {
				return _elements.get(index);
			} else {
				return null;
			}
		}

		@Override
		public void lineTo(float x, float y) {
			LineElement element = new LineElement(x, y);
			_elements.add(element);

			currentX = x;
			currentY = y;
		}

		@Override
		public void moveTo(float x, float y) {
			MoveElement element = new MoveElement(x, y);
			_elements.add(element);

			currentX = x;
			currentY = y;
		}

		@Override
		public void rLineTo(float dx, float dy) {
			if (_elements.size() <= 0) {
				moveTo(0, 0);
			}
			currentX += dx;
			currentY += dy;

			LineElement element = new LineElement(currentX, currentY);
			_elements.add(element);
		}

		@Override
		public void reset() {
			// Clears the elements and returns the current point to (0, 0).
			_elements.clear();
			currentX = 0;
			currentY = 0;
		}

		public int size() {
			return _elements == null ? 0 : _elements.size();
		}

		public static class ArcElement extends PathElement {
			protected RectF bounds = new RectF();
			protected float startAngle = 0;
			protected float sweepAngle = 0;

			/**
			 * Copies bounds into its own RectF, so the caller may reuse its rectangle.
			 */
			protected ArcElement(RectF bounds, float startAngle, float sweepAngle) {
				_type = 2;
				this.bounds.set(bounds);
				this.startAngle = startAngle;
				this.sweepAngle = sweepAngle;
			}
		}

		public static class LineElement extends PathElement {
			protected float x = 0;
			protected float y = 0;

			protected LineElement(float x, float y) {
				_type = 1;
				this.x = x;
				this.y = y;
			}
		}

		public static class MoveElement extends PathElement {
			protected float x = 0;
			protected float y = 0;

			protected MoveElement(float x, float y) {
				_type = 0;
				this.x = x;
				this.y = y;
			}
		}

		public static class PathElement {
			// 0 = move, 1 = line, 2 = arc
			public int _type = 0;
		}
	}

	/**
	 * Matrix plus clip rectangles, used for baseState, currentState and save snapshots.
	 */
	static class GraphicsState {
		Matrix matrix = new Matrix();
		ArrayList<RectF> clipRects = new ArrayList<RectF>();

		public void reset() {
			clipRects.clear();
		}
	}

}
