/*
 * Turns spreadsheet and chart drawing calls into PDF content-stream operators written through a
 * PdfWriter. Transform and clip calls (translate, rotate, setMatrix, clipRect, save, restore) only
 * update a pending GraphicsState. Each drawing method first calls applyMatrixAndClip, which opens
 * or closes nested graphics-state groups, writes clipping paths and a cm operator so the output
 * matches, and then writes path, image or text operators. save and restore keep a stack of
 * GraphicsState objects recycled through a free list. Text goes through writeTextObj, which maps
 * code points to glyph ids in embedded fonts and falls back per character; the wrapping helpers
 * split strings into lines by measured widths, and PathBuilder records move, line and arc elements
 * that fillPath replays.
 */
package com.fenlerel.office.excel.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import com.fenlerel.android.text.DashPathEffectCompat;
import com.fenlerel.font.FallbackFonts;
import com.fenlerel.font.FontManager;
import com.fenlerel.office.excel.chart.CanvasPainter;
import com.fenlerel.office.pdfExport.EmbeddedFont;
import com.fenlerel.office.pdfExport.ImageResource;
import com.fenlerel.office.pdfExport.PatternShaders;
import com.fenlerel.office.pdfExport.PdfResources;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.pdfExport.ViewContext;

import java.util.ArrayList;

/**
 * The CanvasPainter overrides draw with the inherited paint and textPaint fields; every operator
 * goes to the writer, which also owns page resources.
 */
public class PdfCanvas extends CanvasPainter {
	
	/**
	 * Destination of every operator; also supplies the path state, resources and view context.
	 */
	private PdfWriter writer;
	/**
	 * Filled by setPageSize from the default display; its density sets the page resolution.
	 */
	protected DisplayMetrics displayMetrics;
	
	/**
	 * One entry per save(); its size is the save count returned by save and compared by
	 * restoreToCount.
	 */
	protected ArrayList<GraphicsState> stateStack = new ArrayList<GraphicsState>();
	/**
	 * States popped by restore, kept so pushState can reuse them instead of allocating.
	 */
	protected ArrayList<GraphicsState> freeStates = new ArrayList<GraphicsState>();

	// The transformation and clip that have already been applied to the
	// PDF output.
	private GraphicsState committedState = new GraphicsState();
	
	// The transformation and clip that have been set since the last
	// graphics operation.
	private GraphicsState pendingState = new GraphicsState();
	
	// Temporary variables, just here as an optimization to avoid allocation.
	private Matrix tmpMatrix = new Matrix();
	private RectF tmpRect = new RectF();
	// Whether the pending clip / matrix replace the committed ones instead of
	// extending them.
	private boolean clipDirty;
	private boolean matrixDirty;
	/**
	 * Holds two points, (left, top) and (right, bottom), while transformRect maps them.
	 */
	float[] tmpPoints = new float[4];
	/**
	 * Every bitmap passed to drawBitmap is appended and stays referenced for the canvas's
	 * lifetime.
	 */
	protected ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	/**
	 * CanvasPainter gets null; no page exists until setPageSize calls beginPage.
	 */
	public PdfCanvas(PdfWriter writer) {
		super(null);
		this.writer = writer;
		displayMetrics = new DisplayMetrics();
	}
	
	private static final boolean sdkAtLeast4 = Integer.parseInt(Build.VERSION.SDK) >= 4;

	/**
	 * Uses the paint's own style to choose stroke, fill or both.
	 */
	private void drawCurrentPath(Path.FillType fillType, Paint p) {
		 drawCurrentPath(fillType, p, p.getStyle());
	}
		
	// Finishes and draws the current path with the given fill rule and paint.
	private void drawCurrentPath(Path.FillType fillType, Paint p, Paint.Style paintStyle) {
		// Stroke-only is the default, so STROKE needs no case of its own.
		String op = "S";
		boolean shouldStroke = true;
		boolean shouldFill = false;

		// Examples: FILL with EVEN_ODD ends as "f*", FILL_AND_STROKE with EVEN_ODD as "B*", and
		// STROKE stays "S" because the suffix is only added when filling.
		switch (paintStyle) {
		case FILL_AND_STROKE:
			op = "B";  // fill and stroke
			shouldStroke = true;
			shouldFill = true;
			break;
		case FILL:
			op = "f";  // fill
			shouldStroke = false;
			shouldFill = true;
			break;
		default:
			// Defaults handled as pre-initialized above.
			break;
		}

		if (shouldStroke) {
			// PDF line cap codes: 0 butt, 1 round, 2 projecting square.
			switch (p.getStrokeCap()) {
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
			// PDF line join codes: 0 miter, 1 round, 2 bevel; the miter limit only matters for,
			// and is only written with, a miter join.
			switch (p.getStrokeJoin()) {
			case BEVEL:
				writer.setLineJoin(2);
				break;
			case MITER:
				writer.setLineJoin(0);
				writer.setMiterLimit(p.getStrokeMiter());
				break;
			case ROUND:
				writer.setLineJoin(1);
				break;
			}
			writer.setLineWidth(p.getStrokeWidth());
			// A PatternShader's pattern takes the place of the color; any other shader is ignored
			// and the paint color is used.
			Shader shader = p.getShader();
			if (shader instanceof PatternShaders.PatternShader) {
				writer.setStrokePattern(((PatternShaders.PatternShader) shader).getPattern());
			} else {
				writer.setStrokeColor(p.getColor());
			}
			
			// Only DashPathEffectCompat yields dashes; any other effect, or none, writes a solid
			// pattern so a dash set by an earlier stroke does not carry over.
			PathEffect pe = p.getPathEffect();
			if (pe instanceof DashPathEffectCompat) {
				DashPathEffectCompat dpc = (DashPathEffectCompat) pe;
				writer.setDashPattern(dpc.getIntervals(), dpc.getPhase());
			} else {
				writer.setDashPattern(null, 0);
			}
		}
		if (shouldFill) {
			Shader paintShader;
			if ((paintShader = p.getShader()) instanceof PatternShaders.PatternShader) {
				writer.setFillPattern(((PatternShaders.PatternShader) paintShader).getPattern());
			} else {
				writer.setFillColor(p.getColor());
			}
			// A null fill type leaves the nonzero winding rule.
			if (fillType != null) {
				assert fillType == Path.FillType.WINDING
					|| fillType == Path.FillType.EVEN_ODD;
				if (fillType == Path.FillType.EVEN_ODD) {
					// Even-odd fill type uses the '*' suffix
					op += "*";
				}
			}
		}
		// Paints and consumes the path built since the caller's applyMatrixAndClip.
		writer.writeOperator(op);
	}

	// Starts a new path construct if we are in the path definition stage,
	// and applies the transform and clip.
	// Path states: 0 = ended, 1 = begun, 2 = under construction.
	private void applyMatrixAndClip() {
		// State 2 means an earlier drawing left two nested groups open: an outer one carrying the
		// clip paths and an inner one carrying the cm. A changed matrix, a replaced clip or new
		// intersect clips close the inner group; a replaced clip closes the outer group too. A
		// pending translate or rotate alone keeps both open.
		if (writer.getPathState() == 2) {
			if (matrixDirty || clipDirty || !pendingState.clipRects.isEmpty()) {
				writer.popGraphicsState();  // close ctm/clip
			}
			if (clipDirty) {
				writer.popGraphicsState(); // close path
			}
		} else {
			// With no group open the output has neither transform nor clip, so the committed state
			// is folded into the pending one unless it was replaced, and then emptied to be
			// rebuilt below.
			assert writer.getPathState() == 0;
			if (!clipDirty) {
				// Incorporate the committed state if still relevant.
				pendingState.clipRects.addAll(0, committedState.clipRects);
			}
			if (!matrixDirty) {
				pendingState.matrix.postConcat(committedState.matrix);
			}
			committedState.clipRects.clear();
			committedState.matrix.reset();
		}

		// Opens the outer group that will hold the clip paths.
		if (writer.getPathState() == 0) {
			writer.pushGraphicsState();  // Open path
		}

		Matrix transformToSet = pendingState.matrix;
		// State 1: the outer group is open but has no cm group. After a replacement the committed
		// clip list is emptied, because only the rects written now apply.
		if (writer.getPathState() == 1) {
			if (clipDirty) {
				committedState.clipRects.clear();
			}
			// Each rect is written as its own clipping path, so successive rects intersect; the
			// committed list mirrors them for save and restore.
			int numClipRects = pendingState.clipRects.size();
			for (int i = 0; i < numClipRects; i++) {
				RectF rect = pendingState.clipRects.get(i);
				appendRectPath(rect);
				committedState.clipRects.add(rect);
			}
			// Open clip
			writer.pushGraphicsState();  // Open ctm
			// The inner group was just opened and carries no cm, so the whole matrix is written.
			// Example: committed translate(10,0) plus pending rotate(90) without replacement gives
			// committed T·R, and T·R goes to cm.
			if (matrixDirty) {
				committedState.matrix.set(transformToSet);
			} else {
				committedState.matrix.preConcat(transformToSet);
				transformToSet = committedState.matrix;
			}
		} else {
			// Both groups stayed open, so only the pending transform is appended as cm, and the
			// committed matrix composes it the way the output does.
			committedState.matrix.preConcat(transformToSet);
		}

		assert writer.getPathState() == 2;

		// An identity matrix needs no cm operator.
		if (!transformToSet.isIdentity()) {
			modifyCtm(transformToSet);
		}
		// The pending state is now part of the committed state, so it is emptied for the next
		// calls.
		pendingState.matrix.reset();
		pendingState.clipRects.clear();
		clipDirty = false;
		matrixDirty = false;
	}
	
	// Appends the cm operator to the current matrix, translating from an
	// android Matrix to the equivalent PDF matrix.
	private float[] ctmValues = new float[9];  // avoid allocation
	/**
	 * Android's getValues is row-major (scaleX, skewX, transX, skewY, scaleY, transY, then
	 * perspective), so indices 0,3,1,4,2,5 give cm's a b c d e f; perspective is dropped. Example:
	 * translate(10,20) writes "1 0 0 1 10 20 cm".
	 */
	private void modifyCtm(Matrix matrix) {
		float[] nums = ctmValues;
		matrix.getValues(nums);

		// Android Matrix:           PDF Matrix:  cm operand:
		// [ a b c ]                 [ a b 0 ]    a d b e c f
		// [ d e f ]                 [ c d 0 ]
		// [ g h i ]                 [ e f 1 ]
		writer.writeNumber(nums[0]);
		writer.writeNumber(nums[3]);
		writer.writeNumber(nums[1]);
		writer.writeNumber(nums[4]);
		writer.writeNumber(nums[2]);
		writer.writeNumber(nums[5]);
		writer.writeOperator("cm");
	}

	// Appends a clipping path traversing the specified rect, followed by
	// the W and n operators.
	private void appendRectPath(RectF rect) {
		// Traces the rectangle and closes it; W then takes it as a clip and n ends it unpainted,
		// intersecting it with the clip already in force.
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
	 * Always strokes whatever the paint's style; the winding rule has no effect on a stroke.
	 */
	public void drawLine(float startX, float startY, float stopX, float stopY, Paint p) {
		applyMatrixAndClip();
		writer.moveTo(startX, startY);
		writer.lineTo(stopX, stopY);
		drawCurrentPath(Path.FillType.WINDING, p, Paint.Style.STROKE);
	}

	/**
	 * Integer bounds are widened to floats and drawn with the paint's style.
	 */
	public void drawRect(Rect rect, Paint p) {
		drawRect(rect.left, rect.top, rect.right, rect.bottom, p);
	}
	
	/*
	 * Appends a cubic Bezier segment to the current path.
	 */
	
	private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3){
		writer.curveTo(x1, y1, x2, y2, x3, y3);
	}
	
	/**
	 * Converts in double precision and narrows to float.
	 */
	public static float toRadians(float degree){
		
		return (float) (degree * (Math.PI / 180));
	}
	
	
	/*
	 * Gets called from fillPath if an ArcElement exists.
	 */
	
	private void arcTo(RectF bounds, float startAngle, float sweepAngle) {
		// Factor of the cubic Bezier circle approximation: control points sit at k =
		// 4/3·sin(θ/2)/(1+cos(θ/2)), equal to 4/3·tan(θ/4), along the tangent. A 90 degree
		// fragment gives k ≈ 0.5523.
		float ali = 4.f/3.f;
		
		// The sweep is limited to one full turn either way. A negative sweep gives negative
		// fragments, drawn the other way round.
		sweepAngle = Math.max(-360.0f, Math.min(360.0f, sweepAngle));
		// Half the bounds give the ellipse radii and centre; x and y are scaled separately, so
		// non-square bounds give an elliptical arc.
		float rx = (bounds.right - bounds.left) / 2.0f;
		float ry = (bounds.bottom - bounds.top) / 2.0f;
		float xc = bounds.left + rx;
		float yc = bounds.top + ry;
		
		// The start angle is taken modulo 360, and a line joins the current point to the arc
		// start, so the path needs a current point; in fillPath, PathBuilder's own arcTo already
		// added a line to that point.
		float angle = toRadians(startAngle % 360.0f);
		float cosStart = FloatMath.cos(angle);
		float sinStart = FloatMath.sin(angle);
		writer.lineTo(rx * cosStart + xc, ry * sinStart + yc);
		
		// The arc is split into fragments of at most 90 degrees, each drawn
		// as one cubic Bezier curve.
		int fragmentCount = (int) FloatMath.ceil(Math.abs(sweepAngle / 90.0f));
		// Example: a 200 degree sweep gives ceil(2.22) = 3 fragments of about 66.7 degrees; a zero
		// sweep gives no fragment, and no curve is written.
		float fragmentRad = toRadians(sweepAngle) / fragmentCount;
		
		for (int i = 0; i < fragmentCount; i++) {
			// Every fragment has the same angle, so k is the same in each iteration.
			float k = ali * FloatMath.sin(fragmentRad / 2.0f) / (1.0f + FloatMath.cos(fragmentRad / 2.0f));
			angle += fragmentRad;
			float cosEnd = FloatMath.cos(angle);
			float sinEnd = FloatMath.sin(angle);
			
			// The first control point lies along the tangent at the fragment start, the second
			// back along the tangent at its end, both scaled per axis by rx and ry.
			curveTo((cosStart - k * sinStart) * rx + xc, yc + (sinStart + cosStart * k) * ry,
					xc + (k * sinEnd + cosEnd) * rx, yc + (sinEnd - k * cosEnd) * ry,
					xc + cosEnd * rx, yc + sinEnd * ry);
			
			// The fragment's end becomes the next fragment's start.
			cosStart = cosEnd;
			sinStart = sinEnd;
		}
	}

	/**
	 * Written with the re operator as origin plus width and height; the paint's style picks
	 * stroke, fill or both.
	 */
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		applyMatrixAndClip();
		writer.rectangle(left, top, (right - left), (bottom - top));
		drawCurrentPath(Path.FillType.WINDING, paint);
	}
	
	/**
	 * The image is drawn in its own group so its scaling cm does not affect later drawing. The
	 * unit square is scaled to width by -height and moved to (left, top+height), putting the
	 * image's top at rect.top. Example: rect (10,20,110,70) writes "100 0 0 -50 10 70 cm".
	 */
	public void drawBitmap(Bitmap b, Rect r) {
		bitmaps.add(b);
		applyMatrixAndClip();

		PdfResources pdfResources = writer.getResources();
		ImageResource img = pdfResources.addImage(b);
		float x = r.left;
		float y = r.top;
		float width = r.width();
		float height = r.height();
		writer.pushGraphicsState();
		// Scale up to bitmap size
		writer.writeNumber(width);
		writer.writeNumber(0);
		writer.writeNumber(0);
		writer.writeNumber(-height);
		writer.writeNumber(x);
		writer.writeNumber(y+height);
		writer.writeOperator("cm");

		// Write out the image
		ViewContext viewCtx = writer.getViewContext();
		viewCtx.writeImage(writer, img);
		writer.writeOperator("Do");
		writer.popGraphicsState();
	}

	@Override
	public int save() {
		// Returns the depth before pushing, so restoreToCount with this value undoes this save and
		// every later one.
		int ret = stateStack.size();


		GraphicsState state = pushState();
		// The effective matrix is the pending one alone when it replaces the committed one,
		// otherwise committed·pending.
		if (matrixDirty) {
			state.matrix.set(pendingState.matrix);
		} else {
			state.matrix.setConcat(committedState.matrix, pendingState.matrix);
		}

		// The effective clip is the committed rects, unless a replacement discarded them, plus the
		// pending intersect rects.
		if (!clipDirty) {
			int count = committedState.clipRects.size();
			for (int i = 0; i < count; i++) {
				state.clipRects.add(committedState.clipRects.get(i));
			}
		}

		int count2 = pendingState.clipRects.size();
		for (int i = 0; i < count2; i++) {
			state.clipRects.add(pendingState.clipRects.get(i));
		}

		return ret;
	}

	public void restore() {
		// setMatrix compares with the committed matrix and only marks it dirty when they differ.
		GraphicsState state = popState();

		// Set the transform.
		setMatrix(state.matrix);

		// Set the clip to the intersection of the clip arguments.
		pendingState.clipRects.clear();
		// List equality compares the RectFs in order, so the same rects in the same order count as
		// unchanged. Restoring an empty clip over a non-empty committed one marks the clip dirty,
		// so the next drawing closes the clip group and reopens it without rects.
		if (committedState.clipRects.equals(state.clipRects)) {
			// Clip already correct.
			clipDirty = false;
		} else {
			// Set clip to that of saved state.
			int size = state.clipRects.size();
			for (int i = 0; i < size; i++) {
				pendingState.clipRects.add(state.clipRects.get(i));
			}
			clipDirty = true;
		}
	}

	/**
	 * Fails when no save is outstanding, since the list index becomes -1. The popped object moves
	 * to the free list but stays valid until the next pushState reuses it, which restore relies
	 * on.
	 */
	protected GraphicsState popState () {
		GraphicsState state = stateStack.remove(stateStack.size() - 1);
		freeStates.add(state);
		return state;
	}
	
	/**
	 * A reused state only has its clip list cleared, so the caller must set its matrix, as save
	 * does with set or setConcat.
	 */
	protected GraphicsState pushState () {
		GraphicsState state;
		if (!freeStates.isEmpty()) {
			state = freeStates.remove(freeStates.size() - 1);
			state.reset();
		} else {
			state = newState();
		}
		stateStack.add(state);
		return state;
	}
	
	@Override
	public void restoreToCount(int saveCount) {
		// Restores until the depth equals saveCount; a count at or above the current depth does
		// nothing.
		while (saveCount < stateStack.size()) {
			restore();
		}
	}

	public void translate(float dx, float dy) {
		// preTranslate acts in the local coordinates, before the transforms already pending. The
		// dirty flag is left unchanged, so the change composes with the committed matrix.
		pendingState.matrix.preTranslate(dx, dy);
	}

	public void rotate(float degrees, float x, float y) {
		pendingState.matrix.preRotate(degrees, x, y);
	}
	
	/**
	 * Rotation about the origin.
	 */
	public void rotate(float degrees) {
		pendingState.matrix.preRotate(degrees,0 ,0);	
	}
	
	/**
	 * Records the specified (already transformed) rectangle as pending clip,
	 * either replacing the current clip or intersecting with it.
	 */
	private void updateClip(RectF rect, Region.Op regionOperator) {
		// A copy is stored so callers can keep reusing their rect, as clipRect does with tmpRect.
		// REPLACE with the same single rect already committed is a no-op; INTERSECT appends
		// without changing clipDirty, so the rect is written inside the open clip group; any other
		// operation records nothing.
		RectF result;
		result = new RectF(rect);

		switch (regionOperator) {
			case REPLACE:
				// Results can be independent of current clip.
				pendingState.clipRects.clear();
				if (!(committedState.clipRects.size() == 1
						&& committedState.clipRects.get(0).equals(result))) {
					clipDirty = true;
					pendingState.clipRects.add(result);
				} else {
					// No change.
				    clipDirty = false;  // Optimization.
				}
				break;

			case INTERSECT:
				pendingState.clipRects.add(result);
				break;
		
			default:
				assert false;
		}
	}

	/**
	 * Null means identity. The target is compared with the committed matrix only, so transforms
	 * pending since the last drawing are dropped either way; when it matches, nothing is marked
	 * dirty.
	 */
	public void setMatrix(Matrix matrix) {
		boolean isIdentity;
		if (matrix == null) {
			isIdentity = committedState.matrix.isIdentity();
		} else {
			isIdentity = committedState.matrix.equals(matrix);
		}
		if (isIdentity) {
			pendingState.matrix.reset();
			matrixDirty = false;
		} else {
			pendingState.matrix.set(matrix);
			matrixDirty = true;
		}
	}
	
	/**
	 * The font comes from the typeface's style flags alone, with no family name; a null typeface
	 * gives flags 0.
	 */
	public void drawText (CharSequence text, float x, float y, TextPaint paint) {
		String fontName;
		Typeface tf = paint.getTypeface();
		int typeFlags = 0;
		if (tf != null) {
			typeFlags = tf.getStyle();
		}
		fontName = FontManager.getInstance().getFontName(null, typeFlags);
		writeTextObj(text, 0, text.length(), x, y, fontName, typeFlags, paint);
	}
	
	/**
	 * The caller's style flags pick the font variant instead of the paint's typeface.
	 */
	public void drawText(CharSequence text, int start, int end,
			float x, float y, Paint paint, int typeFlags) {
		String fontName;
		// use the typeflags that were passed in
		fontName = FontManager.getInstance().getFontName(null,
				typeFlags);
		writeTextObj(text, start, end, x, y, fontName, typeFlags,
				paint);
	}

	// Draws the text using BT, Tm, Tf, <hex> Tj, and ET operators.
	// The fontName is a logical name and the typeFlags describe the variant of the
	// font, such as bold or italic.
	// <p>Characters missing from the font are drawn with a fallback font; the
	// font is only switched when it changes from one character to the next.
	private void writeTextObj(CharSequence text, int start, int end, float x, float y, String fontName, int typeFlags,
			Paint paint) {
		// An empty range or an unknown font writes nothing, and the pending transform and clip
		// stay pending.
		if (start >= end) {
			return;
		}
		
		if (fontName == null) {
			return;
		}
	
		// The clip and cm operators must come before BT, because they cannot appear inside a PDF
		// text object.
		applyMatrixAndClip();

		ViewContext viewContext = writer.getViewContext();
		PdfResources resources = writer.getResources();
		EmbeddedFont currentFont = resources.getFont(fontName);
		float fontSize = paint.getTextSize();
		// The paint's skew is used as the shear term of the text matrix, negated.
		float fontScaleX = paint.getTextSkewX();

		boolean fakeBold = paint.isFakeBoldText();
		int color = paint.getColor();
		writer.setFillColor(color);
		// Fake bold uses render mode 2 with a 1-unit round stroke in the fill color, which
		// thickens every glyph outline.
		if (fakeBold) {
			writer.setStrokeColor(color);
			writer.setLineCap(1);
			writer.setLineJoin(1);
			writer.setLineWidth(1.f);
			writer.setTextRenderMode(2);  // Fill and stroke
		} else {
			writer.setTextRenderMode(0);  // Fill
		}
		writer.writeOperator("BT");
		// Text matrix: flips the y axis, applies the skew and moves to (x, y).
		writer.writeNumber(1);
		writer.writeNumber(0);
		writer.writeNumber(-fontScaleX);
		writer.writeNumber(-1);
		writer.writeNumber(x);
		writer.writeNumber(y);
		writer.writeOperator("Tm");

		boolean firstChar = true;

		EmbeddedFont prevFont = null;
		// Steps by code point, so a surrogate pair advances two chars and is looked up as one
		// character.
		for (int i=start; i < end; ) {
			int ch = Character.codePointAt(text, i);
			int glyphId = currentFont.getGlyphId(ch);
			EmbeddedFont newFont = currentFont;
			// A glyph id of zero or less means the font lacks the character; a fallback font is
			// chosen by code point and style, and if none is named the id is written as is.
			if (glyphId <= 0) {
				String ffName = FallbackFonts.getInstance().getFallbackFontName(ch, typeFlags);
				if (ffName != null) {
					newFont = resources.getFont(ffName);
					glyphId = newFont.getGlyphId(ch);
				}
			}
			
			
			// prevFont starts null, so the first character always selects a font. Example: for two
			// characters where only the second needs a fallback, the first hex string is shown
			// with Tj, a new Tf selects the fallback at the same size, and a second string starts.
			if (prevFont != newFont) {
				if (!firstChar) {
					writer.endHexString();
					writer.writeOperator("Tj");
				}
				firstChar = false;
				viewContext.writeFont(writer, newFont);
				writer.writeNumber(fontSize);
				writer.writeOperator("Tf");
				writer.beginHexString();
			}
			// Each glyph is written as a two-byte code, high half first, for 16-bit glyph ids.
			writer.writeHexByte(glyphId >> 8);
			writer.writeHexByte(glyphId);
			// We ignore any character offset adjustements.
			i += Character.charCount(ch);
			prevFont = newFont;
		}
		// Shows the last open string and closes the text object.
		writer.endHexString();
		writer.writeOperator("Tj");
		writer.writeOperator("ET");
	}

	public void clipRect(Rect rect, Region.Op op) {
		// The rect is mapped through the full current matrix so it is stored in the coordinates
		// outside the cm group, where applyMatrixAndClip writes clip paths; only two corners are
		// mapped.
		tmpRect.set(rect);
		getCombinedMatrix(tmpMatrix);
		if (!tmpMatrix.isIdentity()) {
			transformRect(tmpRect, tmpMatrix);
		}
		updateClip(tmpRect, op);
	}
	
	/**
	 * Used by pushState when no recycled state is available.
	 */
	protected GraphicsState newState () {
		return new GraphicsState();
	}

	// Transform the rectangle by the matrix and assign back to the rectangle.
	private void transformRect (RectF rect, Matrix matrix) {
		// Maps only the top-left and bottom-right corners and writes them back in place.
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
	 * Same combination as save: pending alone when it replaces, otherwise pending followed by
	 * committed. Writes into m and returns it.
	 */
	public Matrix getCombinedMatrix(Matrix m) {
		m.set(pendingState.matrix);
		if (!matrixDirty) {
			m.postConcat(committedState.matrix);
		}
		return m;
	}
	
	@Override
	public void fillRect(Rect rect, int color) {
		// The shared paint is switched to FILL for this rect and its style put back; its color
		// stays changed.
		Style savePaintStlye = paint.getStyle();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		drawRect(rect, paint);
		paint.setStyle(savePaintStlye);
	}
	
	@Override
	public void fillPath(PathSink path, int color) {
		// The sink must be the PathBuilder from createPathSink, or the cast fails. Elements are
		// replayed between applyMatrixAndClip and the fill; null elements and unknown types are
		// skipped, and the path is closed and filled with the nonzero rule.
		if (path == null) {
			return;
		}
		
		PathBuilder p = (PathBuilder) path;

		paint.setColor(color);
		Style savePaintStlye = paint.getStyle();
		paint.setStyle(Style.FILL);		
		
		applyMatrixAndClip();
		
		int count = p.elementCount();
		for (int i = 0; i < count; i++) {
			PathBuilder.PathElement pe = p.elementAt(i);
			if (pe == null) {
				continue;
			}
			switch (pe._type) {
				case 0: // Move
					writer.moveTo(((PathBuilder.MoveElement) pe).x,
							((PathBuilder.MoveElement) pe).y);
					break;
	
				case 1: // Line
					writer.lineTo(((PathBuilder.LineElement) pe).x,
							((PathBuilder.LineElement) pe).y);
					break;
	
				// The preceding line element already put the current point at the arc start.
				case 2: // Arc
					arcTo(((PathBuilder.ArcElement) pe).bounds,
							((PathBuilder.ArcElement) pe).startAngle,
							((PathBuilder.ArcElement) pe).sweepAngle);
					break;
				}
		}
		writer.closePath();
		drawCurrentPath(Path.FillType.WINDING, paint);
		paint.setStyle(savePaintStlye);
	}

	@Override
	public PathSink createPathSink() {
		// fillPath needs this concrete type.
		return new PathBuilder();
	}
	
	/**
	 * Resolution is density·160·zoom; for example density 2.0 and zoom 1 give 320. The context
	 * must supply a window manager.
	 */
	public void setPageSize(int w, int h, float zoomFactor, Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		writer.beginPage(w, h, displayMetrics.density * 160.0f * zoomFactor);
	}
	
	public void flush() {
		writer.flush();
	}
	
	/**
	 * Records path commands for later replay; lastX and lastY track the current point for rLineTo.
	 */
	public static class PathBuilder implements PathSink {
		protected ArrayList<PathElement> _elements = new ArrayList<PathElement>();
		protected float lastX = 0.0f;
		protected float lastY = 0.0f;

		public PathBuilder() {
		}

		@Override
		public void moveTo(float x, float y) {
			MoveElement e = new PathBuilder.MoveElement(x, y);
			_elements.add(e);
			lastX = x;
			lastY = y;
		}

		@Override
		public void lineTo(float x, float y) {
			LineElement e = new PathBuilder.LineElement(x, y);
			_elements.add(e);
			lastX = x;
			lastY = y;
		}

		@Override
		public void arcTo(RectF bounds, float startAngle, float sweepAngle) {
			// Adds a line to the arc start, then the arc, and sets the current point to the arc
			// end. Example: bounds (0,0,100,50), start 0, sweep 90 adds a line to (100,25) and
			// ends at (50,50). The start is stored modulo 360 and the sweep unclamped;
			// PdfCanvas.arcTo clamps it.
			float xe, ye, startRad, sweepRad;
			
			ArcElement e;
			
			startAngle = startAngle % 360.0f;
			
			float rx = (float) ((bounds.right - bounds.left)/2);
			float ry = (float) ((bounds.bottom - bounds.top)/2);
			float xc = (float) (bounds.left + rx);
			float yc = (float) (bounds.top + ry);
			
			startRad = toRadians(startAngle);
			sweepRad = toRadians((startAngle + sweepAngle) % 360);
			
			float xB = (float) (xc + (rx * FloatMath.cos(startRad)));
			float yB = (float) (yc + (ry * FloatMath.sin(startRad)));
			lineTo(xB, yB);
			
			xe = (float) (xc + (rx * FloatMath.cos(sweepRad)));
			ye = (float) (yc + (ry * FloatMath.sin(sweepRad)));
			lastX = xe;
			lastY = ye;
			
			e = new PathBuilder.ArcElement(bounds,startAngle, sweepAngle);
			_elements.add(e);
		}

		@Override
		public void rLineTo(float x, float y) {
			// An empty path first gets a move to the origin, so the relative line starts somewhere
			// defined.
			if (_elements.size() <= 0) {
				moveTo(0.0f, 0.0f);
			}

			// Offsets are relative to the last point, including an arc's end point.
			lastX += x;
			lastY += y;
			LineElement e = new PathBuilder.LineElement(lastX, lastY);
			_elements.add(e);
		}

		@Override
		public void reset() {
			// Also returns the current point to the origin for later relative lines.
			_elements.clear();
			lastX = 0.0f;
			lastY = 0.0f;
		}

		/**
		 * _type 0 is move, 1 line, 2 arc, matching the cases in fillPath.
		 */
		public static class PathElement {
			public int _type = 0;

			public PathElement() {
			}
		}

		public static class MoveElement extends PathElement {
			protected float x = 0.0f;
			protected float y = 0.0f;

			protected MoveElement(float x, float y) {
				_type = 0;
				this.x = x;
				this.y = y;
			}
		}
		
		public static class LineElement extends PathElement {
			protected float x = 0.0f;
			protected float y = 0.0f;

			protected LineElement(float x, float y) {
				_type = 1;
				this.x = x;
				this.y = y;
			}
		}
		
		public static class ArcElement extends PathElement {
			protected RectF bounds = new RectF();
			protected float startAngle = 0.0f;
			protected float sweepAngle = 0.0f;

			protected ArcElement(RectF bounds, float startAngle, float sweepAngle) {
				_type = 2;
				// Bounds are copied, so later changes to the caller's RectF do not alter the arc.
				this.bounds.set(bounds);
				this.startAngle = startAngle;
				this.sweepAngle = sweepAngle;
			}
		}
		
		public int elementCount() {
			// Counts zero for a missing list instead of failing.
			return _elements == null ? 0 : _elements.size();
		}

		public PathElement elementAt(int index) {
			// Out-of-range indices give null, which fillPath skips.
			if (_elements == null || index < 0 || index >= _elements.size()) {
				return null;
			} else {
				return _elements.get(index);
			}
		}
	}
	
	@Override
	public void drawLine2(float x1, float y1, float x2, float y2) {
		// Draws with the shared inherited paint.
		drawLine(x1, y1, x2, y2, paint);
	}

	@Override
	public void drawBox(Rect rect, int color) {		
		// Four separate strokes instead of one closed path, so corners get the paint's cap, not a
		// join.
		paint.setColor(color);
		drawLine(rect.left, rect.top, rect.right, rect.top, paint);
		drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
		drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
		drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawText(String text, float x, float y) {
		if (text == null) {
			return;
		}
			
		int textLength = text.length();
		if (textLength <= 0) {
			return;
		}
			
		// Without a typeface, setNormalFont is expected to install one before its style is read.
		Typeface tf = textPaint.getTypeface();
		if (tf == null) {
			setNormalFont();
			tf = textPaint.getTypeface();
		}
		
		drawText(text, 0, textLength, x, y, textPaint, tf.getStyle());
	}

	/**
	 * Draws the text rotated by 45 degrees, shifted by half a line.
	 * 
	 * @param text
	 * @param x
	 * @param rowHeight
	 */
	
	@Override
	public void drawTextRotated45(String text, float x, float rowHeight) {
		if (text == null || text.length() <= 0) {
			return;
		}
	
		// Adds half the font spacing. With s = √2/2, the point ((x−r)s, (x+r)s) rotated by −45
		// degrees about the origin maps back to (x, r), so the text starts at x on the adjusted
		// row height.
		rowHeight += getFontSpacing() / 2;  // Half the line above, and half below
	
		// save and restore discard the rotation after drawing.
		save();
		float matrixValue = (float) Math.sqrt(2.0) / 2;
		
		rotate(45.f*-1);

		drawText(text, (x-rowHeight) * matrixValue, (rowHeight+x) * matrixValue, textPaint);

		restore();
	}
	
	@Override
	public void drawTextRotated90(String text, float x, float y) {
		if (text == null || text.length() <= 0) {
			return;
		}
		
		save();
		// Rotates about (x, y) so the text starts there and runs upward.
		rotate(90*-1, x, y);
		
		drawText(text, x, y, textPaint);
		restore();
	}
	
	@Override
	public void drawWrappedText(String text, Rect rect, int horizAlign) {
		if (text == null) {
			return;
		}
		
		int count = text.length();
		if (count <= 0) {
			return;
		}
		
		// Per-char widths drive the wrapping. The first baseline is rect.top + |ascent| − descent;
		// for example ascent −10 and descent 3 give top+7. The clip to rect is undone by
		// restoreToCount.
		float[] widths = new float[count];
		textPaint.getTextWidths(text, widths);
		
		float maxWidth = rect.width();
		float baseline = rect.top;		
		float lineSpacing = textPaint.getFontSpacing();
		FontMetrics fm = textPaint.getFontMetrics();
		baseline += -fm.ascent - fm.descent;
		
		int saveCount = save();
		clipRect(rect, Op.INTERSECT);
		
		int lineStart = 0;
		float lastWidth = 0.0f;
		float width = 0.0f;
		int lastIndex = 0;
		for (int i = 0; i < count; i = lineStart) {
			int needLetterCheck = 0;
			int wrapIndex;
			// Scans until a newline or until the accumulated width exceeds maxWidth, remembering
			// the last space or newline and the width before it.
			for (wrapIndex = i; wrapIndex < count; wrapIndex++) {
				if (isSpace(text.charAt(wrapIndex))) {
					needLetterCheck = 1;
					lastWidth = width;
					lastIndex = wrapIndex;
				}
				
				if (text.charAt(wrapIndex) == '\n') {
					needLetterCheck = 1;
					lastWidth = width;
					lastIndex = wrapIndex;
					break;
				}
				
				width += widths[wrapIndex];
				if (width > maxWidth) {
					break;
				}
			}
			
			// Example with 10-unit chars, maxWidth 50 and "aaa bbb": the scan stops at index 5
			// (width 60) with the space at 3, so "aaa" is drawn with width 30 and the next line
			// starts at 4. Without a break character the line ends before the overflowing char, or
			// takes that one char if it alone overflows.
			if (wrapIndex >= count) {
				wrapIndex = count;
			} else if (needLetterCheck == 0) {
				// wrap at the character that did not fit
				if (i == wrapIndex) {
					++wrapIndex;
				} else {
					width -= widths[wrapIndex];
				}
			} else {
				// wrap at the last space or line break
				wrapIndex = lastIndex;
				width = lastWidth;
			}
			
			// A break found at index 0 draws the whole text on one line and stops.
			if (wrapIndex <= 0) {
				drawText(text, rect.left, baseline, textPaint);
				break;
			}
			
			float x;
			// horizAlign 1 centres and 2 right-aligns within the rect, using the measured line
			// width; any other value aligns left.
			switch (horizAlign) {
			case 1 : x = rect.left + (maxWidth - width)/2.0f; break;
			case 2 : x = rect.left + (maxWidth - width);      break;
			default: x = rect.left;                           break;
			}
			
			drawText(text.substring(lineStart, wrapIndex), x, baseline, textPaint);
			baseline += lineSpacing;
			
			if (wrapIndex >= count) {
				break;
			}
			
			// Only a space or newline break is skipped; a break before an overflowing char keeps
			// it for the next line.
			if (needLetterCheck != 0) {
				// skip the space or line break
				lineStart = wrapIndex + 1;
			} else {
				lineStart = wrapIndex;
			}
			lastIndex = wrapIndex;
			lastWidth = width;
			width = 0.0f;
		}
	       
		restoreToCount(saveCount);
	}
	
	/**
	 * Wraps like drawWrappedText but measures and draws with the given textPaint, and adds
	 * underline and strike-through lines drawn with the inherited paint.
	 */
	public void drawTextInRect(String text, Rect rect, int horizAlign, TextPaint textPaint) {
		if (text == null) {
			return;
		}

		int count = text.length();
		if (count <= 0) {
			return;
		}

		float[] widths = new float[count];
		textPaint.getTextWidths(text, widths);

		int wrapIndex = 0;
		float width = 0.0f;
		float maxWidth = rect.width();
		float baseline = rect.top;
		float lineSpacing = textPaint.getFontSpacing();
		FontMetrics fm = textPaint.getFontMetrics();
		baseline += -fm.ascent - fm.descent;

		int saveCount = save();
		clipRect(rect, Op.INTERSECT);

		int lineStart = 0;
		float lineWidth = 0.0f;
		for (int i = 0; i < count; i = lineStart) {
			int needLetterCheck = 0;
			int end;
			for (end = i; end < count; end++) {
				if (isSpace(text.charAt(end))) {
					needLetterCheck = 1;
					lineWidth = width;
					wrapIndex = end;
				}

				if (text.charAt(end) == '\n') {
					needLetterCheck = 1;
					wrapIndex = end;
					lineWidth = width;
					break;
				}

				width += widths[end];
				if (width > maxWidth) {
					break;
				}
			}

			// A space or newline seen during the scan has already set wrapIndex and lineWidth; the
			// two other cases set them here.
			if (end >= count) {
				lineWidth = width;
				wrapIndex = count;
			} else if (needLetterCheck == 0) {
				// wrap at the character that did not fit
				if (i == end) {
					++end;
					lineWidth = width;
				} else {
					lineWidth = width - widths[end];
				}
				wrapIndex = end;
			}

			// A break found at index 0 draws the whole text at the left, with any decorations as
			// wide as the scanned width, and stops.
			if (wrapIndex <= 0) {
				drawText(text, rect.left, baseline, textPaint);
				
				float kx = rect.left + width;
				if (textPaint.isUnderlineText()) {
					float y = baseline + fm.descent * 0.5f;
					drawLine(rect.left, y, kx, y, paint);
				}
				
				if (textPaint.isStrikeThruText()) {
					float y = baseline + fm.ascent * 0.25f;
					drawLine(rect.left, y, kx, y, paint);
				}
				break;
			}

			float x;
			switch (horizAlign) {
			case 1 : x = (maxWidth - lineWidth)/2.0f + rect.left; break;
			case 2 : x = maxWidth - lineWidth + rect.left;         break;
			default: x = rect.left;                                break;
			}

			drawText(text.substring(lineStart, wrapIndex), x, baseline, textPaint);
			float kx = x + lineWidth;
			// The underline sits half the descent below the baseline; the strike-through a quarter
			// of the ascent above it (ascent is negative). Example: ascent −12 puts the strike 3
			// units above.
			if (textPaint.isUnderlineText()) {
				float y = baseline + fm.descent * 0.5f;
				drawLine(x, y, kx, y, paint);
			}

			if (textPaint.isStrikeThruText()) {
				float y = baseline + fm.ascent * 0.25f;
				drawLine(x, y, kx, y, paint);
			}

			baseline += lineSpacing;
			width = 0.0f;

			if (wrapIndex >= count) {
				break;
			}

			if (needLetterCheck != 0) {
				// skip the space or line break
				lineStart = wrapIndex + 1;
			} else {
				lineStart = wrapIndex;
			}
		}

		restoreToCount(saveCount);
	}
		
	@Override
	public void drawWrappedTextBoxed(String text, Rect rect, int horizAlign) {
		// Wraps like drawWrappedText, but draws a rect around each line before its text. The first
		// baseline is rect.top − ascent; lastIndex marks where the current line's substring
		// starts.
		if (text == null) {
			return;
		}
		
		int count = text.length();
		if (count <= 0) {
			return;
		}
		
		float[] widths = new float[count];
		textPaint.getTextWidths(text, widths);
		
		int lineStart = 0;
		float maxWidth = rect.width();
		float baseline = rect.top;		
		float lineSpacing = textPaint.getFontSpacing();

		FontMetrics fm = textPaint.getFontMetrics();
		baseline += -fm.ascent;                
		
		int saveCount = save(); 
		clipRect(rect, Op.INTERSECT);

		Rect bounds = new Rect();
		float width = 0.0f;
		int wrapIndex = 0;
		int lastIndex = 0;
		float lastWidth = 0.0f;
		
		while (lineStart < count) {
			int i = lineStart;
			float scannedWidth;
			// Ends at the text end, a newline or the first char that overflows; scannedWidth keeps
			// the full scanned width while width takes the width up to the break.
			while (true) {
				if (i >= count) {
					scannedWidth = width;
					width = lastWidth;
					break;
				}
				
				if (isSpace(text.charAt(i))) {
					lastWidth = width;
					wrapIndex = i;
				}
				
				if (text.charAt(i) == '\n') {
					wrapIndex = i;
					i++;
					scannedWidth = width;
					break;
				}
				
				width += widths[i];
				if (!(width > maxWidth)) {
					i++;
					continue;
				}
				
				// width exceeds max width
				if (lastIndex > 0 && (wrapIndex < lastIndex || !isSpace(text.charAt(wrapIndex)))) {
					// no space on this line: wrap before the character that did not fit
					lastWidth = (i == lineStart) ? width : width - widths[i];
					wrapIndex = (i == lineStart) ? i + 1 : i;
				}
				// A char that overflows on its own is still taken, so each line advances by at
				// least one char.
				if (i == lineStart) {
					i++;
				}
				scannedWidth = width;
				width = lastWidth;
				break;
			}
			
			// The rest of the text fits, so the line runs to the end at its full width.
			if (i >= count) {
				// the rest of the text fits on this line
				width = scannedWidth;
				wrapIndex = count;
			}
	        
			// With no break position the whole text is drawn at the rect's top-left, and the scan
			// resumes after the chars just examined.
			if (wrapIndex <= 0) {
				drawText(text, rect.left, rect.top, textPaint);
				lineStart = i;
				lastWidth = width;
				width = scannedWidth;
				continue;
			}

			float x;
			switch (horizAlign) {
			case 1 : x = rect.left + (maxWidth - width)/2.0f; break;
			case 2 : x = rect.left + (maxWidth - width);      break;
			default: x = rect.left;                           break;
			}

			String textToDraw = text.substring(lastIndex, wrapIndex);
			// getTextBounds is relative to the baseline origin, so it is shifted to (x, baseline)
			// and padded by a quarter of its height on each side. Example: a height of 12 pads 3
			// units; the box is drawn before the text so the text lies on top.
			textPaint.getTextBounds(text, lastIndex, wrapIndex, bounds);
			float offsetY = (float) bounds.height() / 4;
	        
			bounds.left += x - offsetY;
			bounds.top += baseline - offsetY;
			bounds.right += x + offsetY;
			bounds.bottom += baseline + offsetY;
	        
			drawRect(bounds, paint);
			drawText(textToDraw, x, baseline, textPaint);
		
			baseline += lineSpacing;
			
			if (wrapIndex >= count) {
				break;
			}
			
			lastWidth = width;
			width = 0.0f;
			// lastIndex marks where the next line's substring starts, past the separating space or
			// line break, if any.
			lineStart = lastIndex = (isSpace(text.charAt(wrapIndex)) || text.charAt(wrapIndex) == '\n')
					? wrapIndex + 1 : wrapIndex;
		}		
	       
		restoreToCount(saveCount);
	}
	
	@Override
	public void drawTruncatedText(String text, float x, float y, float maxWidth) {
		// Measures "..." followed by the text. If the total stays under maxWidth, the text is
		// drawn unchanged.
		if (text == null || text.length() <= 0) {
			return;
		}
		
		String trailer = "...";
		String newText = trailer + text;
		
		int count = newText.length();
		float[] widths = new float[count];
		textPaint.getTextWidths(newText, widths);
		
		float width = 0.0f;
		int i=0;
		
		for (i=0; i < count; i++) {
			width += widths[i];
			if (width >= maxWidth) {
				break;
			}
		}
		
		if (i >= count) {
			drawText(text, x, y, textPaint);
			return;
		}
		
		// Example with 10-unit chars, maxWidth 95 and a 10-char text: the width reaches 100 at
		// index 9, i becomes 8 then 4, and "abcd..." (width 70) is drawn. For i from 1 to 3 only
		// "..." is drawn if the text is longer than 6 chars, otherwise the full text; i of 0 draws
		// nothing.
		i--;
		if (i > 0) {
			if (i < 4) {
				if (text.length() > 6) {
					text = trailer;
				}
			} else {
				i -= 4;
				text = text.substring(0, i) + trailer;
			}
			
			drawText(text, x, y, textPaint);
		}
	}

	/**
	 * A matrix plus a list of rects whose intersection is the clip; used for saved, committed and
	 * pending states.
	 */
	static class GraphicsState {
		Matrix matrix = new Matrix();
		ArrayList<RectF> clipRects = new ArrayList<RectF>();

		/**
		 * Clears only the clip list; the matrix is left for the caller to overwrite.
		 */
		public void reset() {
			clipRects.clear();
		}
	}
}
