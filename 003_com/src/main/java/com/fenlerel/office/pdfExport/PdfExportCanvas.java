/*
 * Turns drawing-canvas calls into PDF content-stream operators written through a PdfWriter.
 * Transform and clip calls only update a pending GraphicsState. Each drawing method first calls
 * applyMatrixAndClip, which flushes that state into the writer's nested graphics states and merges
 * it into a committed state that mirrors what has already been written. Clip paths are stored
 * already mapped through the current matrix, because they are written beneath the matrix layer.
 * save and restore snapshot and reinstate the combined committed and pending state. Text is
 * written as two-byte glyph indices, using a fallback font for characters the requested font
 * lacks.
 */
package com.fenlerel.office.pdfExport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.os.Build;

import com.fenlerel.android.drawing.DashPattern;
import com.fenlerel.font.FontFinder;
import com.fenlerel.font.FontNameResolver;
import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.HostedTextPaint;
import com.fenlerel.office.word.view.canvas.StyledTextMeasurer;
import com.fenlerel.scale.GeometryUtils;

import java.nio.CharBuffer;
import java.util.ArrayList;

public class PdfExportCanvas extends DrawingCanvas {
	/**
	 * Scratch matrix that receives mapMatrix output in computeClipBounds and clipPath.
	 */
	private Matrix currentMatrix = new Matrix();
	private Point tmpPoint = new Point();
	private BoxRect clipBounds = new BoxRect();
	private CharBuffer charBuffer;
	private float[] matrixValues = new float[9];
	private PdfWriter pdfWriter;
	/**
	 * Mirrors the clip list and matrix already written to the writer; after a flush its matrix is
	 * the full current transform.
	 */
	private GraphicsState committedState = new GraphicsState(this);
	/**
	 * Changes gathered since the last flush: a matrix that is a delta preconcatenated onto the
	 * committed one (absolute when matrixOverridden), plus clip paths still to be written.
	 */
	private GraphicsState pendingState = new GraphicsState(this);
	/**
	 * When true, the pending clip list stands alone, so the committed clip layer must be popped
	 * and rewritten rather than extended.
	 */
	private boolean clipReplaced;
	private boolean matrixOverridden;
	/**
	 * Scratch space for GeometryUtils.mapSize in drawImageRegion, together with tmpPoint.
	 */
	private float[] tmpFloats = new float[4];
	/**
	 * Bitmap.getDensity exists only from API level 4, so drawBitmap checks this before calling it;
	 * Build.VERSION.SDK is a string, hence the parse.
	 */
	private static final boolean sdkAtLeastFour = Integer.parseInt(Build.VERSION.SDK)
			>= 4;
	
	/**
	 * Snapshot pushed by save, holding the full matrix and the full effective clip list at that
	 * moment.
	 */
	static class GraphicsState extends DrawingCanvas.SavedState {
		Matrix matrix = new Matrix();
		ArrayList<PdfPath2> clipPaths = new ArrayList<PdfPath2>();

		GraphicsState(DrawingCanvas canvas) {
			super(canvas);
		}

		@Override
		public void reset() {
			super.reset();
			clipPaths.clear();
		}
	}
	
	public PdfExportCanvas(Context context, StringResolver document,
			BitmapLoader bitmapLoader, PdfWriter pdfWriter) {
		super(context, document, bitmapLoader);
		this.pdfWriter = pdfWriter;
	}

	/**
	 * Maps the rectangle through the full current matrix, adds it as a clip with the given op, and
	 * returns the rounded bounds of the mapped path, so the result is in page space rather than
	 * local space.
	 */
	private BoxRect computeClipBounds(BoxRect rect, Op op) {
		RectF canvasBounds = new RectF(toRect(rect));
		
		PdfPath2 path = new PdfPath2();
		path.setFillType(FillType.EVEN_ODD);
		path.addRect(canvasBounds, Direction.CW);
		
		mapMatrix(currentMatrix);
		if (!currentMatrix.isIdentity()) {
			path.transformInto(currentMatrix, null);
		}
		
		clipTransformedPath(path, op);
		path.computeBounds(canvasBounds, true);
		return toRoundedBounds(canvasBounds);
	}
	
	// Brings the writer to graphics state depth 2: depth 1 holds the clip,
	// depth 2 holds the transformation matrix.
	private void applyMatrixAndClip() {
		// At depth 2, the matrix layer is popped if it must be rewritten whole: it is replaced, or
		// new clips must go beneath it. The clip layer is popped too when the clip is replaced.
		if (pdfWriter.getGraphicsStateDepth() == 2) {
			if (matrixOverridden || clipReplaced ||
					!pendingState.clipPaths.isEmpty()) {
				pdfWriter.restoreGraphicsState();
			}
			if (clipReplaced) {
				pdfWriter.restoreGraphicsState();
			}
		}
		else {
			// Depth 0 means nothing is written yet, so committed state is folded into pending and
			// the whole state is rewritten from scratch.
			assert(pdfWriter.getGraphicsStateDepth() == 0);
			if (!clipReplaced) {
				pendingState.clipPaths.addAll(0, committedState.clipPaths);
			}
			if (!matrixOverridden) {
				pendingState.matrix.postConcat(committedState.matrix);
			}
			committedState.clipPaths.clear();
			committedState.matrix.reset();
		}
		
		if (pdfWriter.getGraphicsStateDepth() == 0) {
			pdfWriter.saveGraphicsState();
		}
		
		Matrix ctm = pendingState.matrix;
		
		// At depth 1, each pending clip is written and recorded as committed, then a matrix layer
		// is opened and the full matrix is written, since the old one was popped.
		if (pdfWriter.getGraphicsStateDepth() == 1) {
			if (clipReplaced) {
				committedState.clipPaths.clear();
			}
			int count = pendingState.clipPaths.size();
			for (int i = 0; i < count; ++i) {
				PdfPath2 path = pendingState.clipPaths.get(i);
				modifyClip(path);
				committedState.clipPaths.add(path);
			}
			pdfWriter.saveGraphicsState();
			
			if (matrixOverridden) {
				committedState.matrix.set(ctm);
			}
			else {
				committedState.matrix.preConcat(ctm);
				ctm = committedState.matrix;
			}
		}
		else {
			// Still at depth 2, so only the delta is written: the PDF cm operator concatenates
			// onto the current transform. For example, translate(10,0) over a committed scale of 2
			// writes cm 1 0 0 1 10 0, and committed becomes scale·translate.
			committedState.matrix.preConcat(ctm);
		}
		
		assert(pdfWriter.getGraphicsStateDepth() == 2);
		
		if (!ctm.isIdentity()) {
			modifyCtm(ctm);
		}
		
		// Pending state is now fully reflected in the writer and in committedState.
		pendingState.matrix.reset();
		pendingState.clipPaths.clear();
		clipReplaced = false;
		matrixOverridden = false;
	}

	private void clipTransformedPath(PdfPath2 path, Op op) {
		switch (op) {
			// REPLACE drops pending clips. If the committed clip is exactly this single path, the
			// effective clip already equals it and no rewrite is flagged.
			case REPLACE:
				pendingState.clipPaths.clear();
				if (committedState.clipPaths.size() == 1 &&
						committedState.clipPaths.get(0).equals(path)) {
					clipReplaced = false;
				}
				else {
					clipReplaced = true;
					pendingState.clipPaths.add(path);
				}
				break;
			case INTERSECT:
				pendingState.clipPaths.add(path);
				break;
			case DIFFERENCE:
				// Adding the page rectangle under even-odd filling turns the clip into the page
				// minus the path. For a rectangle inside the page, the area inside it is covered
				// twice and so excluded.
				path.setFillType(FillType.EVEN_ODD);
				path.addRect(
						new RectF(0, 0, pdfWriter.getPageWidth(), pdfWriter.getPageHeight()),
						Direction.CW);
				pendingState.clipPaths.add(path);
				break;
			default:
				assert(false);
				break;
		}
	}
	
	private void drawCurrentPath(FillType fillType, Paint paint) {
		drawCurrentPath(fillType, paint, paint.getStyle());
	}
	
	/**
	 * Maps the paint style to f, B or S. EVEN_ODD adds a star only when filling, so
	 * FILL_AND_STROKE with EVEN_ODD writes B*, while STROKE always writes plain S. A null fill
	 * type gives nonzero filling.
	 */
	private void drawCurrentPath(FillType fillType, Paint paint, Style style) {
		String op;
		boolean drawStroke;
		boolean drawFill;
		switch (style) {
		case FILL:
			op = "f";
			drawStroke = false;
			drawFill = true;
			break;
		case FILL_AND_STROKE:
			op = "B";
			drawStroke = true;
			drawFill = true;
			break;
		default:
			op = "S";
			drawStroke = true;
			drawFill = false;
			break;
		}
		if (drawStroke) {
			Cap cap = paint.getStrokeCap();
			// PDF line cap styles: 0 butt, 1 round, 2 projecting square
			switch (cap) {
			case BUTT:
				pdfWriter.setLineCap(0);
				break;
			case ROUND:
				pdfWriter.setLineCap(1);
				break;
			case SQUARE:
				pdfWriter.setLineCap(2);
				break;
			}
			Join join = paint.getStrokeJoin();
			// PDF line join styles: 0 miter, 1 round, 2 bevel
			switch (join) {
			case BEVEL:
				pdfWriter.setLineJoin(2);
				break;
			case MITER:
				pdfWriter.setLineJoin(0);
				// The miter limit is written only for miter joins, the one join it affects.
				pdfWriter.setMiterLimit(paint.getStrokeMiter());
				break;
			case ROUND:
				pdfWriter.setLineJoin(1);
				break;
			}
			pdfWriter.setLineWidth(paint.getStrokeWidth());
			Shader shader = paint.getShader();
			// Only pattern references made by createShader become PDF patterns; any other shader
			// falls back to the paint's plain color.
			if (shader instanceof PdfPattern.PatternRef) {
				pdfWriter.setStrokePattern(
						((PdfPattern.PatternRef) shader).getPattern());
			}
			else {
				pdfWriter.setStrokeColor(paint.getColor());
			}
			PathEffect effect = paint.getPathEffect();
			if (effect instanceof DashPattern) {
				DashPattern pattern = (DashPattern) effect;
				pdfWriter.setDash(pattern.getIntervals(), pattern.getPhase());
			}
			else {
				// An empty dash replaces any dash left in the graphics state by an earlier stroke,
				// so solid strokes stay solid.
				pdfWriter.setDash(null, 0.0f);
			}
		}
		if (drawFill) {
			Shader shader = paint.getShader();
			if (shader instanceof PdfPattern.PatternRef) {
				pdfWriter.setFillPattern(
						((PdfPattern.PatternRef) shader).getPattern());
			}
			else {
				pdfWriter.setFillColor(paint.getColor());
			}
			if (fillType != null) {
				assert(fillType == FillType.WINDING ||
						fillType == FillType.EVEN_ODD);
				if (fillType == FillType.EVEN_ODD) {
					op += "*";
				}
			}
		}
		pdfWriter.writeOperator(op);
	}

	/**
	 * W or W* sets the clip from the path just written, and n ends the path without painting it.
	 * The clip lasts until the enclosing graphics state is restored.
	 */
	private void modifyClip(PdfPath2 path) {
		path.writeTo(pdfWriter);
		FillType fillType = path.getFillType();
		String op;
		assert(fillType == FillType.WINDING || fillType == FillType.EVEN_ODD);
		if (fillType == FillType.EVEN_ODD) {
			op = "W*";
		}
		else {
			op = "W";
		}
		pdfWriter.writeOperator(op);
		pdfWriter.writeOperator("n");
	}

	/**
	 * Writes a b c d e f in PDF order: Android's skewY is b and skewX is c, matching x' = a·x +
	 * c·y + e. Perspective entries are dropped.
	 */
	private void modifyCtm(Matrix matrix) {
		float[] m = matrixValues;
		matrix.getValues(m);
		pdfWriter.writeFloat(m[Matrix.MSCALE_X]);
		pdfWriter.writeFloat(m[Matrix.MSKEW_Y]);
		pdfWriter.writeFloat(m[Matrix.MSKEW_X]);
		pdfWriter.writeFloat(m[Matrix.MSCALE_Y]);
		pdfWriter.writeFloat(m[Matrix.MTRANS_X]);
		pdfWriter.writeFloat(m[Matrix.MTRANS_Y]);
		pdfWriter.writeOperator("cm");
	}

	/**
	 * positions, when given, holds the layout's x,y pair for each code point, where each glyph is
	 * placed; otherwise the glyphs follow each other by the embedded font's advances.
	 */
	private void writeTextObj(CharSequence text, int start, int end,
			float x, float y, String fontFamily, int fontStyle, Paint paint, float[] positions) {
		// An empty range or a null font family writes nothing at all, not even the pending state
		// flush.
		if (start >= end || fontFamily == null) {
			return;
		}
		applyMatrixAndClip();
		PdfResourceDict resourceDict = pdfWriter.getResources();
		PdfObjectCache objectCache = pdfWriter.getObjectCache();
		EmbeddedFont font = objectCache.getFont(fontFamily);
		float fontSize = paint.getTextSize();
		float shear = paint.getTextSkewX();
		boolean bold = paint.isFakeBoldText();
		int color = paint.getColor();
		int index;
		
		pdfWriter.setFillColor(color);
		if (bold) {
			// Fake bold: round-capped stroke over the fill (rendering mode 2)
			pdfWriter.setStrokeColor(color);
			pdfWriter.setLineCap(1);
			pdfWriter.setLineJoin(1);
			pdfWriter.setLineWidth(1.0f);
			pdfWriter.setTextRenderingMode(2);
		}
		else {
			pdfWriter.setTextRenderingMode(0);
		}
		
		pdfWriter.writeOperator("BT");
		writeTextMatrix(shear, x, y);
		
		EmbeddedFont lastFont = null;
		
		index = start;
		int point = 0;
		// Runs at least once because start < end. Each pass handles one code point, so a surrogate
		// pair counts once.
		while (true) {
			int codePoint = Character.codePointAt(text, index);
			int glyphIndex = font.getGlyphIndex(codePoint);
			String fallbackFamily;
			EmbeddedFont charFont;
			// Characters missing from the requested font use a fallback font
			if (glyphIndex <= 0 && (fallbackFamily = FontFinder.getInstance().getFont(
					codePoint, fontStyle)) != null) {
				charFont = objectCache.getFont(fallbackFamily);
				glyphIndex = charFont.getGlyphIndex(codePoint);
			}
			else {
				charFont = font;
			}
			// With positions, every code point after the first closes the current string and
			// starts a new one at its own text matrix. The first uses x and y.
			boolean placed = positions != null && index > start;
			if (lastFont != charFont || placed) {
				// On the first pass no string is open yet, so there is nothing to close with Tj.
				if (index > start) {
					pdfWriter.endString();
					pdfWriter.writeOperator("Tj");
				}
				if (placed)
					writeTextMatrix(shear, positions[point], positions[point + 1]);
				if (lastFont != charFont) {
					resourceDict.writeFont(pdfWriter, charFont);
					pdfWriter.writeFloat(fontSize);
					pdfWriter.writeOperator("Tf");
				}
				pdfWriter.beginString();
				lastFont = charFont;
			}
			// Glyph index, high byte then low byte; glyph 300 writes 0x01 then 0x2C. An index of 0
			// is written as-is when no fallback font is found.
			pdfWriter.writeByte(glyphIndex >> 8);
			pdfWriter.writeByte(glyphIndex);
			index += Character.charCount(codePoint);
			// The nth code point reads positions[2n] and positions[2n+1].
			point += 2;
			if (index >= end) {
				break;
			}
		}
		
		pdfWriter.endString();
		pdfWriter.writeOperator("Tj");
		pdfWriter.writeOperator("ET");
	}

	/**
	 * Writes Tm 1 0 -shear -1 x y. The -1 flips text-space y, and -shear slants glyphs: a skew of
	 * -0.25 shifts a point 10 units up in glyph space by 2.5 units right. Font size comes from Tf,
	 * not from this matrix.
	 */
	private void writeTextMatrix(float shear, float x, float y) {
		pdfWriter.writeInt(1);
		pdfWriter.writeInt(0);
		pdfWriter.writeFloat(-shear);
		pdfWriter.writeInt(-1);
		pdfWriter.writeFloat(x);
		pdfWriter.writeFloat(y);
		pdfWriter.writeOperator("Tm");
	}

	@Override
	protected DrawingCanvas.SavedState createState() {
		return new GraphicsState(this);
	}

	@Override
	public void drawImageRegion(IImageSource image,
			int width, int height, RectF srcRect, RectF dstRect,
			HostedTextPaint paint, BitmapLoader.LoadCallback callback) {
		// srcRect is a fraction of the image and is clamped in place in the caller's object. A
		// zero or negative width or height hands the image to onReuse and draws nothing.
		srcRect.left = GeometryUtils.clamp(srcRect.left, 0.0f, 1.0f);
		srcRect.top = GeometryUtils.clamp(srcRect.top, 0.0f, 1.0f);
		srcRect.right = GeometryUtils.clamp(srcRect.right, 0.0f, 1.0f);
		srcRect.bottom = GeometryUtils.clamp(srcRect.bottom, 0.0f, 1.0f);
		float xFactor = srcRect.width();
		float yFactor = srcRect.height();
		if (xFactor <= 0 || yFactor <= 0) {
			callback.onReuse(image, width, height);
			return;
		}
		applyMatrixAndClip();
		PdfImage imageObject = pdfWriter.getObjectCache().getImage(
				width, height, image, bitmapSource, callback);
		float offsetX = dstRect.left;
		float offsetY = dstRect.top;
		float scaleX = dstRect.width();
		float scaleY = dstRect.height();
		// The extra save level keeps the crop clip and image cm local; the restore at the end
		// returns the writer to depth 2.
		pdfWriter.saveGraphicsState();
		if (xFactor < 1 || yFactor < 1) {
			pdfWriter.appendRect(offsetX, offsetY, scaleX, scaleY);
			pdfWriter.writeOperator("W");
			pdfWriter.writeOperator("n");
			// Crops by enlarging the image and shifting it under a dstRect clip. With src
			// 0.25–0.75 and a dst of 100 wide at x 10, scaleX becomes 200 and offsetX becomes -40,
			// so 0.25–0.75 lands on 10–110.
			scaleX /= xFactor;
			scaleY /= yFactor;
			offsetX -= srcRect.left * scaleX;
			offsetY -= srcRect.top * scaleY;
		}
		if (imageObject.isVector()) {
			Point point = tmpPoint;
			// committedState.matrix holds the full transform after the flush, so this gives the
			// image's size on the page.
			GeometryUtils.mapSize(scaleX, scaleY, committedState.matrix,
					point, tmpFloats);
			imageObject.setMaxSize(point.x, point.y);
		}
		// Flips the unit square so the image's top row lands at offsetY and its bottom at offsetY
		// + scaleY.
		pdfWriter.writeFloat(scaleX);
		pdfWriter.writeInt(0);
		pdfWriter.writeInt(0);
		pdfWriter.writeFloat(-scaleY);
		pdfWriter.writeFloat(offsetX);
		pdfWriter.writeFloat(offsetY + scaleY);
		pdfWriter.writeOperator("cm");
		pdfWriter.getResources().writeImage(pdfWriter, imageObject);
		pdfWriter.writeOperator("Do");
		pdfWriter.restoreGraphicsState();
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top,
			HostedTextPaint paint) {
		applyMatrixAndClip();
		PdfImage image = pdfWriter.getObjectCache().getBitmapImage(bitmap);
		float scale = 1;
		float xScale, yScale;
		if (sdkAtLeastFour) {
			int density = bitmap.getDensity();
			if (density != Bitmap.DENSITY_NONE) {
				// A bitmap at 160 dpi on a 240 dpi display gives scale 1.5, so 100×50 pixels draw
				// as 150×75. DENSITY_NONE keeps scale 1.
				scale = (float) displayMetrics.densityDpi / density;
			}
		}
		xScale = bitmap.getWidth() * scale;
		yScale = scale * bitmap.getHeight();
		pdfWriter.saveGraphicsState();
		pdfWriter.writeFloat(xScale);
		pdfWriter.writeInt(0);
		pdfWriter.writeInt(0);
		pdfWriter.writeFloat(-yScale);
		pdfWriter.writeFloat(left);
		pdfWriter.writeFloat(yScale + top);
		pdfWriter.writeOperator("cm");
		pdfWriter.getResources().writeImage(pdfWriter, image);
		pdfWriter.writeOperator("Do");
		pdfWriter.restoreGraphicsState();
	}

	@Override
	public void drawLine(float startX, float startY, float endX, float endY,
			HostedTextPaint paint) {
		// Always strokes, whatever the paint's style.
		applyMatrixAndClip();
		pdfWriter.moveTo(startX, startY);
		pdfWriter.lineTo(endX, endY);
		drawCurrentPath(FillType.WINDING, paint, Style.STROKE);
	}

	@Override
	public void clipPath(PdfPath path, Op op) {
		// Clips are written beneath the matrix layer, so the path is mapped through the full
		// current matrix first.
		mapMatrix(currentMatrix);
		PdfPath2 path2 = new PdfPath2();
		path2.setFillType(path.getFillType());
		if (currentMatrix.isIdentity()) {
			path2.appendPath(path);
		}
		else {
			path.transformInto(currentMatrix, path2);
		}
		clipTransformedPath(path2, op);
	}

	@Override
	public Shader createShader(IImageSource image, int width, int height,
			Integer preferredWidth, Integer preferredHeight,
			ArrayList<Bitmap> bitmapBuffers, BitmapLoader.LoadCallback callback) {
		PdfObjectCache objectCache = pdfWriter.getObjectCache();
		PdfImage imageObject;
		// Both preferred sizes must be given for them to be used; otherwise the plain image lookup
		// is taken.
		if (preferredWidth != null && preferredHeight != null) {
			imageObject = objectCache.getImageWithParams(width, height, image,
					bitmapSource, callback, preferredWidth, preferredHeight);
		}
		else {
			imageObject = objectCache.getImage(width, height, image,
					bitmapSource, callback);
		}
		return objectCache.getPattern(imageObject).getPatternRef();
	}

	@Override
	public void drawRoundedRect(RectF rect, float rx, float ry,
			HostedTextPaint paint) {
		PdfPath2 path = new PdfPath2();
		path.moveTo(rect.left + rx, rect.top);
		path.lineTo(rect.right - rx, rect.top);
		path.arcTo(new RectF(rect.right - 2 * rx, rect.top,
				rect.right, rect.top + 2 * ry), 270, 90);
		path.lineTo(rect.right, rect.bottom - ry);
		path.arcTo(new RectF(rect.right - 2 * rx, rect.bottom - 2 * ry,
				rect.right, rect.bottom), 0, 90);
		path.lineTo(rect.left + rx, rect.bottom);
		path.arcTo(new RectF(rect.left, rect.bottom - 2 * ry,
				rect.left + 2 * rx, rect.bottom), 90, 90);
		path.lineTo(rect.left, rect.top + ry);
		path.arcTo(new RectF(rect.left, rect.top,
				rect.left + 2 * rx, rect.top + 2 * ry), 180, 90);
		path.close();
		drawPath(path, paint);
	}

	@Override
	public void drawRect(Rect rect, HostedTextPaint paint) {
		drawSegment(rect.left, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawRectF(RectF rect, HostedTextPaint paint) {
		drawSegment(rect.left, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawPath(PdfPath path, HostedTextPaint paint) {
		applyMatrixAndClip();
		((PdfPath2) path).writeTo(pdfWriter);
		drawCurrentPath(path.getFillType(), paint);
	}

	@Override
	public void drawBounds(BoxRect rect) {
		BoxRect bounds = computeClipBounds(rect, Op.INTERSECT);
		clipBounds.copyFrom(bounds);
	}

	@Override
	public void drawTextRangeWithStore(CharSequence charSequence, int start,
			int end, float x, float y, HostedTextPaint paint,
			StyledTextMeasurer measurer) {
		int fontStyle = measurer.getStyle();
		writeTextObj(charSequence, start, end, x, y, measurer.getFontPath(),
				fontStyle, paint, null);
	}

	@Override
	public void drawTextWithFont(CharSequence charSequence, int start,
			int end, float x, float y, HostedTextPaint paint, String fontPath,
			int style) {
		writeTextObj(charSequence, start, end, x, y,
				FontNameResolver.getInstance().getFontPath(fontPath, style), style, paint, null);
	}

	@Override
	public void drawCharsWithStore(char[] chars, int index, int count, float x,
			float y, HostedTextPaint paint, StyledTextMeasurer measurer) {
		charBuffer = CharBuffer.wrap(chars);
		drawTextRangeWithStore(charBuffer, index, count, x, y, paint, measurer);
	}

	@Override
	public void drawGlyphsWithStore(char[] glyphs, int index, int count,
			float[] positions, HostedTextPaint paint, StyledTextMeasurer measurer) {
		charBuffer = CharBuffer.wrap(glyphs);
		// each glyph where the layout put it, as the screen's drawPosText does
		writeTextObj(charBuffer, index, count, positions[0], positions[1], measurer.getFontPath(),
				measurer.getStyle(), paint, positions);
	}

	@Override
	public void drawSegment(float startX, float startY, float endX, float endY,
			HostedTextPaint paint) {
		applyMatrixAndClip();
		pdfWriter.appendRect(startX, startY, endX - startX, endY - startY);
		drawCurrentPath(FillType.WINDING, paint);
	}

	@Override
	public void fillPath(PdfPath path) {
		clipPath(path, Op.INTERSECT);
	}

	@Override
	public Matrix mapMatrix(Matrix matrix) {
		matrix.set(pendingState.matrix);
		if (!matrixOverridden) {
			matrix.postConcat(committedState.matrix);
		}
		return matrix;
	}

	@Override
	public void concat(Matrix matrix) {
		pendingState.matrix.preConcat(matrix);
	}

	@Override
	public PdfPath createPath() {
		return new PdfPath2();
	}

	@Override
	public void restore() {
		// The saved matrix goes through setMatrix, so it is written again only if it differs from
		// the committed one. The saved clip list is flagged as a replacement unless it equals the
		// committed list.
		GraphicsState state = (GraphicsState) popState();
		restoreFrom(state);
		setMatrix(state.matrix);
		pendingState.clipPaths.clear();
		if (committedState.clipPaths.equals(state.clipPaths)) {
			clipReplaced = false;
		}
		else {
			int count = state.clipPaths.size();
			for (int i = 0; i < count; ++i) {
				pendingState.clipPaths.add(state.clipPaths.get(i));
			}
			clipReplaced = true;
		}
	}

	@Override
	public void restoreToCount(int saveCount) {
		while (saveCount < activeStates.size()) {
			restore();
		}
		assert(saveCount == activeStates.size());
	}

	@Override
	public void rotate(float degrees, float px, float py) {
		pendingState.matrix.preRotate(degrees, px, py);
	}

	@Override
	public int save() {
		return save(4);
	}

	@Override
	public int save(int saveFlags) {
		int oldCount = activeStates.size();
		GraphicsState state = (GraphicsState) pushState(saveFlags);
		if (matrixOverridden) {
			state.matrix.set(pendingState.matrix);
		}
		else {
			state.matrix.setConcat(committedState.matrix, pendingState.matrix);
		}
		if (!clipReplaced) {
			int count = committedState.clipPaths.size();
			for (int i = 0; i < count; ++i) {
				state.clipPaths.add(committedState.clipPaths.get(i));
			}
		}
		int count = pendingState.clipPaths.size();
		for (int i = 0; i < count; ++i) {
			state.clipPaths.add(pendingState.clipPaths.get(i));
		}
		copyStyleTo(state);
		return oldCount;
	}

	@Override
	public void scale(float sx, float sy) {
		pendingState.matrix.preScale(sx, sy);
	}

	@Override
	public void setMatrix(Matrix matrix) {
		boolean identical;
		if (matrix == null) {
			identical = committedState.matrix.isIdentity();
		}
		else {
			identical = committedState.matrix.equals(matrix);
		}
		if (identical) {
			pendingState.matrix.reset();
			matrixOverridden = false;
		}
		else {
			pendingState.matrix.set(matrix);
			matrixOverridden = true;
		}
	}

	@Override
	public void translate(float dx, float dy) {
		pendingState.matrix.preTranslate(dx, dy);
	}
}
