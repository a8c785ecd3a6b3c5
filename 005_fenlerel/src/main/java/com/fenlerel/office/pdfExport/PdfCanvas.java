/*
 * Translates canvas drawing calls into PDF content-stream operators on a PdfWriter. Matrix and
 * clip calls are not written at once: they collect in currentState, and applyMatrixAndClip, run
 * before each drawing call, flushes them, while baseState mirrors what the writer already has in
 * effect. The writer keeps at most two nested saved states, the outer holding the clip paths and
 * the inner the matrix, so a changed clip or an absolute matrix forces a restore and rewrite,
 * while a purely relative transform is just appended. save and restore are emulated through
 * pushState and popState, and restore turns the saved state back into pending overrides.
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

import com.fenlerel.android.text.DashPathEffectCompat;
import com.fenlerel.font.FallbackFontResolver;
import com.fenlerel.font.FontSpecResolver;
import com.fenlerel.math.MathUtils;
import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPattern.PatternShader;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.render.OwnedTextPaint;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.office.word.view.render.TextStyle;
import com.fenlerel.util.AccountLocationFactory;

import java.util.ArrayList;

public class PdfCanvas extends PageCanvas
{
	private PdfWriter writer;

	/**
	 * Matrix and clip paths currently in effect in the writer's saved states; clip paths are kept
	 * in page coordinates, already transformed.
	 */
	private GraphicsState baseState = new GraphicsState(this);
	/**
	 * Changes not yet written, relative to baseState unless matrixOverridden or clipOverridden
	 * marks them absolute.
	 */
	private GraphicsState currentState = new GraphicsState(this);

	private Matrix scratchMatrix = new Matrix();
	private float[] scratchFloats = new float[4];
	private Point scratchPoint = new Point();
	private BoxRect clipBounds = new BoxRect();
	private AccountLocationFactory charBuffer = new AccountLocationFactory();
	private float[] ctmValues = new float[9];
	/**
	 * matrixOverridden means currentState.matrix replaces baseState.matrix instead of being
	 * concatenated to it; clipOverridden means currentState.clipPaths replace the base clip list
	 * instead of adding to it.
	 */
	private boolean matrixOverridden, clipOverridden;
	
	/**
	 * Bitmap.getDensity exists only from API level 4, so drawBitmap reads the density only when
	 * this is true; SDK is the level as a string, parsed once per class load.
	 */
	private static final boolean sdkAtLeast4;
	
	static
	{
		String sdkStr = Build.VERSION.SDK;
		int sdkInt = Integer.parseInt(sdkStr);
		sdkAtLeast4 = sdkInt >= 4;
	}
		
    public PdfCanvas(Context context, StringResolver sr, BitmapProvider bp, PdfWriter w)
    {
    	super(context, sr, bp);
    	writer = w;
    }

	@Override
	public void drawLine(float x1, float y1, float x2, float y2, OwnedTextPaint paint)
	{
		applyMatrixAndClip();
		writer.moveTo(x1, y1);
		writer.lineTo(x2, y2);
		// The style is forced to STROKE, so a line is never filled whatever the paint's style.
		drawCurrentPath(FillType.WINDING, paint, Style.STROKE);
	}

	private void drawCurrentPath(FillType fillType, Paint paint)
	{
		drawCurrentPath(fillType, paint, paint.getStyle());
	}
	
	/**
	 * Picks the PDF painting operator for the path already written: n discards it, S strokes, f
	 * fills, B does both, and a trailing star selects the even-odd rule; for example a solid-color
	 * FILL_AND_STROKE paint with EVEN_ODD gives B*. Stroke parameters and colors are written
	 * before the operator so they apply to this path.
	 */
	private void drawCurrentPath(FillType fillType, Paint paint, Style style)
	{
		boolean stroke = false, fill = false;
		String op = "n";
		Shader shader = paint.getShader();
		// Pattern shaders count as solid because they map to a PDF pattern color; any other shader
		// is never filled, and with FILL style the path is discarded with n.
		boolean solidColor = (shader == null || shader instanceof PatternShader);
		if (solidColor)
		{
			if (style == Style.FILL)
				fill = true;
			else
			{
				stroke = true;
				fill = (style == Style.FILL_AND_STROKE);
			}
		}
		else
		{
			// other shaders cannot be filled, only their outline is stroked
			stroke = (style != Style.FILL);
		}
		
		if (stroke)
		{
			op = "S";
			Cap lineCap = paint.getStrokeCap();
			// PDF line cap codes: 0 butt, 1 round, 2 projecting square.
			switch (lineCap)
			{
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
			
			Join lineJoin = paint.getStrokeJoin(); 
			// PDF line join codes: 0 miter, 1 round, 2 bevel; the miter limit only matters for
			// miter joins, so it is written only then.
			switch (lineJoin)
			{
			case BEVEL:
				writer.setLineJoin(2);
				break;
			case MITER:
				writer.setLineJoin(0);
				float miterLimit = paint.getStrokeMiter();
				writer.setMiterLimit(miterLimit);
				break;
			case ROUND:
				writer.setLineJoin(1);
				break;
			}
						
			float width = paint.getStrokeWidth();
			writer.setLineWidth(width);
			
			if (shader instanceof PatternShader)
				writer.setStrokePattern(((PatternShader) shader).getPattern());
			else
			{
				int color = paint.getColor();
				writer.setStrokeColor(color);
			}
			
			PathEffect pathEffect = paint.getPathEffect();
			// Only dashes of this type are carried over; any other path effect resets to a solid
			// line so a dash set for an earlier path does not carry into this one.
			if (pathEffect instanceof DashPathEffectCompat)
			{
				DashPathEffectCompat dashPathEffect = (DashPathEffectCompat) pathEffect;
				float[] dashes = dashPathEffect.getIntervals();
				float phase = dashPathEffect.getPhase(); 
				writer.setDash(dashes, phase);
			}
			else
				writer.setDash(null, 0);
		}
		
		if (fill)
		{
			if (stroke)
				op = "B";
			else
				op = "f";
			
			if (shader instanceof PatternShader)
				writer.setFillPattern(((PatternShader) shader).getPattern());
			else
			{
				int color = paint.getColor();
				writer.setFillColor(color);
			}
			
			// A null fill type keeps the nonzero winding operator.
			if (fillType != null)
			{
				assert(fillType == FillType.WINDING || fillType == FillType.EVEN_ODD);
				if (fillType == FillType.EVEN_ODD)
					op += '*';
			}
		}
		
		writer.writeOperator(op);
	}
	
	@Override
	public void drawPath(PdfPath2 path, OwnedTextPaint paint)
	{
		applyMatrixAndClip();
		// The path must come from createPath, since it is cast to PdfCanvas2 to write its
		// segments.
		PdfCanvas2 path2 = (PdfCanvas2) path;
		path2.writeTo(writer);
		drawCurrentPath(path.getFillType(), paint);
	}

	@Override
	public void drawRectF(RectF rect, OwnedTextPaint paint)
	{
		drawFilledRect(rect.left, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawRect(Rect rect, OwnedTextPaint paint)
	{
		drawFilledRect(rect.left, rect.top, rect.right, rect.bottom, paint);
	}

	@Override
	public void drawRoundedRect(RectF rect, float rx, float ry, OwnedTextPaint paint)
	{
		// Builds the outline clockwise from the top edge, each corner a 90-degree arc inside a 2rx
		// by 2ry box; the arcs start at 270, 0, 90 and 180 degrees for the top-right,
		// bottom-right, bottom-left and top-left corners.
		PdfCanvas2 canvas = new PdfCanvas2();
		canvas.moveTo(rect.left + rx, rect.top);
		canvas.lineTo(rect.right - rx, rect.top);
		canvas.arcTo(new RectF(rect.right - 2 * rx, rect.top, rect.right, rect.top + 2 * ry), 270, 90);
		canvas.lineTo(rect.right, rect.bottom - ry);
		canvas.arcTo(new RectF(rect.right - 2 * rx, rect.bottom - 2 * ry, rect.right, rect.bottom), 0, 90);
		canvas.lineTo(rect.left + rx, rect.bottom);
		canvas.arcTo(new RectF(rect.left, rect.bottom - 2 * ry, rect.left + 2 * rx, rect.bottom), 90, 90);
		canvas.lineTo(rect.left, rect.top + ry);
		canvas.arcTo(new RectF(rect.left, rect.top, rect.left + 2 * rx, rect.top + 2 * ry), 180, 90);
		canvas.close();
		drawPath(canvas, paint);
	}

	@Override
	public void drawFilledRect(float left, float top, float right, float bottom, OwnedTextPaint paint)
	{
		applyMatrixAndClip();
		float width = right - left;
		float height = bottom - top;
		// appendRect takes width and height, not right and bottom; the paint's own style decides
		// fill or stroke.
		writer.appendRect(left, top, width, height);
		drawCurrentPath(FillType.WINDING, paint);
	}

	@Override
	public void drawImage(IImageSource image, int sw, int sh, RectF srcRect,
			RectF dbRect, OwnedTextPaint paint, ImageCallback callback)
	{
		// ensure valid range [0..1]
		srcRect.left = MathUtils.clamp(srcRect.left, 0, 1);
		srcRect.top = MathUtils.clamp(srcRect.top, 0, 1);
		srcRect.right = MathUtils.clamp(srcRect.right, 0, 1);
		srcRect.bottom = MathUtils.clamp(srcRect.bottom, 0, 1);
		// srcRect holds fractions of the image per side, and the clamps above change the caller's
		// rect in place. An empty or inverted range skips the image through the callback without
		// writing anything.
		float srcWidth = srcRect.width();
		float srcHeight = srcRect.height();
		if (srcWidth <= 0 || srcHeight <= 0)
		{
			callback.onImageSkipped(image, sw, sh);
			return;
		}

		applyMatrixAndClip();
		// Registers the image in the page resources; the returned pair is later written as the
		// XObject name.
		IntPair refIntpair = writer.getResources().addImage(sw, sh, image, bitmapProvider, callback);

		float dx = dbRect.left;
		float dy = dbRect.top;
		float dbWidth = dbRect.width();
		float dbHeight = dbRect.height();
		float sx = dbWidth;
		float sy = dbHeight;
		// The save/restore pair keeps the temporary clip and cm from reaching later drawing.
		writer.saveState();
		// clip to the destination and enlarge the image so that only the source part shows
		if(srcWidth < 1 || srcHeight < 1)
		{
			// W then n sets the destination rectangle as clip without painting it.
			writer.appendRect(dx, dy, dbWidth, dbHeight);
			writer.writeOperator("W");
			writer.writeOperator("n");
			// Worked case: dbWidth 100 with srcRect.left 0.25 and right 0.75 gives srcWidth 0.5,
			// sx 200 and dx moved left by 50, so the middle half of the image fills the
			// destination.
			sx = dbWidth / srcWidth;
			sy = dbHeight / srcHeight;
			dx -= srcRect.left * sx;
			dy -= srcRect.top * sy;
		}
		
		if (refIntpair.needsTargetSize())
		{
			// map the image size through the current base matrix
			Point p = scratchPoint;
			// After applyMatrixAndClip baseState.matrix holds the full transform in effect, so
			// this gives the image's size on the page.
			MathUtils.transformSize(sx, sy, baseState.matrix, p, scratchFloats);
			refIntpair.setTargetSize(p.x, p.y);
		}
		
		// An image XObject is painted into the unit square; this cm scales it to sx by sy and
		// negates y with the origin at dy + sy, so the image stays upright in this canvas's y-down
		// coordinates.
		writer.writeNumber(sx);
		writer.writeNumber(0);
		writer.writeNumber(0);
		writer.writeNumber(-sy);
		writer.writeNumber(dx);
		writer.writeNumber(dy + sy);
		writer.writeOperator("cm");

		writer.getViewContext().writeImageName(writer, refIntpair);
		writer.writeOperator("Do");
		writer.restoreState();
	}

	@Override
	public void drawBitmap(Bitmap b, float left, float top, OwnedTextPaint paint)
	{
		applyMatrixAndClip();		
		
		IntPair refIntPair = writer.getResources().addBitmap(b);
		
		float targetScale = 1f;
		// For example a bitmap density of 160 on a 320 dpi display gives targetScale 2, so a
		// 50-pixel-wide bitmap is placed 100 units wide; density 0 keeps scale 1.
		if (sdkAtLeast4)
		{
			int density = b.getDensity();
			if (density != 0)
			{
				targetScale = (float) displayMetrics.densityDpi / (float) density;
			}
		}
		
		float width = b.getWidth() * targetScale;
		float height = b.getHeight() * targetScale;

		writer.saveState();
		// Same unit-square mapping as in drawImage, with the bitmap's top-left corner at left,
		// top.
		writer.writeNumber(width);
		writer.writeNumber(0);
		writer.writeNumber(0);
		writer.writeNumber(-height);
		writer.writeNumber(left);
		writer.writeNumber(height + top);
		writer.writeOperator("cm");

		writer.getViewContext().writeImageName(writer, refIntPair);
		writer.writeOperator("Do");
		writer.restoreState();
	}

	@Override
	public int save()
	{
		return save(4);
	}
	
	@Override
	public int save(int saveFlags)
	{
		// The count is taken before pushing, so restoreToCount with the returned value undoes this
		// save.
		int count = activeStates.size();
		
		GraphicsState state = (GraphicsState) pushState(saveFlags);
		// The saved matrix and clip list are absolute, combining base and pending parts, so
		// restore can reapply them whatever the writer holds by then.
		if (matrixOverridden)
			state.matrix.set(currentState.matrix);
		else
			state.matrix.setConcat(baseState.matrix, currentState.matrix);
		
		if (!clipOverridden)
		{
			for (int i = 0, n = baseState.clipPaths.size(); i < n; ++i)
				state.clipPaths.add(baseState.clipPaths.get(i));
		}
		
		for (int i = 0, n = currentState.clipPaths.size(); i < n; ++i)
			state.clipPaths.add(currentState.clipPaths.get(i));
		
		copyTo(state);
			
        return count;
	}
	
	@Override
	public void restore()
	{
		final GraphicsState state = (GraphicsState) popState();
		copyFrom(state);
        // setMatrix makes the saved matrix pending again: identity if it equals baseState.matrix,
        // otherwise an absolute override.
        setMatrix(state.matrix);

        currentState.clipPaths.clear();
        // ArrayList.equals compares element by element; if the saved clips match the applied ones
        // nothing needs rewriting, otherwise the saved list replaces them at the next flush.
        if (baseState.clipPaths.equals(state.clipPaths))
        	clipOverridden = false;
        else
        {
        	for (int i = 0, n = state.clipPaths.size(); i < n; ++i)
        		currentState.clipPaths.add(state.clipPaths.get(i));
    		clipOverridden = true;
        }
	}
	
	@Override
	public void restoreToCount(int saveCount)
	{
		// Each restore pops one state; a saveCount at or above the current depth pops nothing.
		while (saveCount < activeStates.size())
			restore();
		assert(saveCount == activeStates.size());
	}
	
	@Override
	public void translate(float dx, float dy)
	{
		// Pre-concatenation makes the new transform act on coordinates first, before the
		// transforms already set, as on an Android Canvas.
		currentState.matrix.preTranslate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy)
	{
		currentState.matrix.preScale(sx, sy);
	}
	
	@Override
	public void rotate(float degrees, float px, float py)
	{
		currentState.matrix.preRotate(degrees, px, py);
	}
	
	@Override
	public void concat(Matrix ts)
	{
		currentState.matrix.preConcat(ts);
	}
	
	@Override
	public void clipPath(PdfPath2 path, Op op)
	{
		// the clip path is stored already transformed by the current matrix
		mapMatrix(scratchMatrix);
		
		// The clip is built as a new path in page coordinates, so later matrix changes do not move
		// it.
		PdfCanvas2 canvas = new PdfCanvas2();
		canvas.setFillType(path.getFillType());
		if (scratchMatrix.isIdentity())
			canvas.setFrom(path);
		else
			path.transformPath(scratchMatrix, canvas);
		
		clipTransformedPath(canvas, op);
	}

	private void clipTransformedPath(PdfCanvas2 path, Op op)
	{
		// REPLACE drops pending clips and records no override when the base already holds just
		// this one path; INTERSECT appends, since the PDF clip intersects every path written.
		switch (op)
		{
		case REPLACE:
			currentState.clipPaths.clear();
			if (baseState.clipPaths.size() == 1 && baseState.clipPaths.get(0).equals(path))
				clipOverridden = false;
			else
			{
				clipOverridden = true;
				currentState.clipPaths.add(path);
			}
			break;
		case INTERSECT:
			currentState.clipPaths.add(path);
			break;
		case DIFFERENCE:
			// Even-odd over the path plus a page-sized rectangle keeps the page area outside the
			// path: a point inside the path lies in two shapes, an even count, so it is clipped
			// away.
			path.setFillType(FillType.EVEN_ODD);
			path.addRect(new RectF(0, 0, writer.getPageWidth(), writer.getPageHeight()), Direction.CW);
			currentState.clipPaths.add(path);
			break;
		
		default:
			// With assertions off, any other op leaves the clip unchanged.
			assert(false);
		}
	}
	
	@Override
	public void fillPath(PdfPath2 path)
	{
		clipPath(path, Op.INTERSECT);
	}
	
	@Override
	public PdfPath2 createPath()
	{
		return new PdfCanvas2();
	}
	
	@Override
	public Matrix mapMatrix(Matrix m)
	{
		// The result is baseState.matrix times currentState.matrix, so pending transforms act
		// first; with an override the pending matrix alone is the full transform.
		m.set(currentState.matrix);
		if (!matrixOverridden)
			m.postConcat(baseState.matrix);
		return m;
	}

	@Override
	public void setMatrix(Matrix matrix)
	{
		// A null matrix means identity; a matrix equal to the applied one clears the pending state
		// instead of forcing a rewrite.
		if (matrix == null ? baseState.matrix.isIdentity() : baseState.matrix.equals(matrix))
		{
			currentState.matrix.reset();
			matrixOverridden = false;
		}
		else
		{
			currentState.matrix.set(matrix);
			matrixOverridden = true;
		}
	}
	
	@Override
	protected State createState()
	{
		return new GraphicsState(this);
	}

	@Override
	public void drawTextLayer(CharSequence text, int start, int end, float x, float y, OwnedTextPaint paint, TextStyle style)
	{
		int styleFlags = style.getStyle();
        writeTextObj(text, start, end, x, y, style.getFontPath(), styleFlags, paint);
    }

	@Override
	public void drawCharsLayer(char[] text, int index, int count, float x, float y, OwnedTextPaint paint, TextStyle style)
	{
        charBuffer.setChars(text);
		drawTextLayer(charBuffer, index, count, x, y, paint, style);
    }
	
	@Override
	public void drawTextWithFont(CharSequence text, int start, int end, float x, float y, OwnedTextPaint paint, String fontPath, int styleFlags)
	{
		String spec = FontSpecResolver.getInstance().getFontSpec(fontPath, styleFlags);
		writeTextObj(text, start, end, x, y, spec, styleFlags, paint);
	}
	
	private void writeTextObj(CharSequence text, int start, int end, float x, float y, String font, int styleFlags, Paint paint)
	{
        // Empty ranges and unresolved fonts draw nothing and write no operators, which also keeps
        // the do-while below from running on an empty range.
        if (start >= end || font == null)
            return;

        applyMatrixAndClip();
        
		ViewContext viewCxt = writer.getViewContext();		
		PdfResources resources = writer.getResources();
		final EmbeddedFont eFont = resources.getEmbeddedFont(font);

		float textSize = paint.getTextSize();
		float angle = paint.getTextSkewX();
		// Fake bold uses text render mode 2, fill then stroke, outlining each glyph with a 1-unit
		// round stroke in the fill color; mode 0 is fill only.
		boolean embolden = paint.isFakeBoldText();
		int color = paint.getColor();
		float hScale = paint.getTextScaleX();
		float letterSpacing = getTextAttributes().getExtraSpacing();
		if (getTextAttributes().isSpacingEnabled())
			letterSpacing += getTextAttributes().getLetterSpacing();

		writer.setFillColor(color);
		if (embolden)
		{
			writer.setStrokeColor(color);
			writer.setLineCap(1);
			writer.setLineJoin(1);
			writer.setLineWidth(1);
			writer.setTextRenderMode(2);
		}		
		else
		{
			writer.setTextRenderMode(0);
		}
		
		writer.writeOperator("BT");
		// The text matrix [1 0 -angle -1 x y] puts the baseline origin at x, y, negates y so
		// glyphs stand upright in y-down space, and shears them by the skew.
		writer.writeNumber(1);
		writer.writeNumber(0);
		writer.writeNumber(-angle);
		writer.writeNumber(-1);
		writer.writeNumber(x);
		writer.writeNumber(y);
		writer.writeOperator("Tm");

		EmbeddedFont lastFont = null;
		if (!MathUtils.isEqual(letterSpacing, 0))
		{
			// In PDF, character spacing is scaled by the Tz horizontal scaling, so dividing by
			// hScale keeps the requested spacing.
			writer.writeNumber(letterSpacing	/hScale);
			writer.writeOperator("Tc");
		}
		if (!MathUtils.isEqual(hScale, 1))
		{
			// Tz takes a percentage, so hScale 0.8 is written as 80.
			writer.writeNumber(100 * hScale);
			writer.writeOperator("Tz");
		}
		
		int i = start;
		do
		{
			int cp = Character.codePointAt(text, i);
			EmbeddedFont curFont = eFont;
			// A glyph id of zero or below means the main font lacks the code point, so a fallback
			// font for it is looked up.
			int code = curFont.getGlyphId(cp);
			if (code <= 0)
			{
    			String fallbackPath = FallbackFontResolver.getInstance().getFallbackFontPath(cp, styleFlags);
    			if (fallbackPath != null)
    			{
    				curFont = resources.getEmbeddedFont(fallbackPath);
    				code = curFont.getGlyphId(cp);
    			}
			}
			
			// A font change closes the open string with Tj and selects the new font with Tf; the
			// first code point always enters here because lastFont starts null.
			if (lastFont != curFont)
			{
				if (i > start)
				{
					writer.endString();
					writer.writeOperator("Tj");
				}
				
				viewCxt.writeFontName(writer, curFont);
				writer.writeNumber(textSize);
				writer.writeOperator("Tf");
				writer.beginString();
				lastFont = curFont;
			}
			
			// Glyph ids are written as two bytes, high byte first.
			writer.writeByte(code >> 8);			
			writer.writeByte(code);
			
			// charCount steps over both chars of a surrogate pair.
			i += Character.charCount(cp);
		} while (i < end);
		
		writer.endString();
		writer.writeOperator("Tj");		
		writer.writeOperator("ET");		
    }
	
	@Override
	public void drawCharsPositionedLayer(char[] text, int index, int count,
			float[] pos, OwnedTextPaint paint, TextStyle style)
	{
        charBuffer.setChars(text);
		// Only the first position pair is used; the rest of the run follows the font's advances.
		drawTextLayer(charBuffer, index, count, pos[0], pos[1], paint, style);
	}
	
	@Override
	public Shader createShader(IImageSource image, int sw, int sh, Integer anchorWidth, Integer anchorHeight,
			ArrayList<Bitmap> bitmaps, ImageCallback callback)
	{
		PdfResources resources = writer.getResources();
		IntPair refPair;
		// The anchored variant is used only when both anchor sizes are given.
		if (anchorWidth != null && anchorHeight != null)
			refPair = resources.addImageWithAnchor(sw, sh, image, bitmapProvider, callback, anchorWidth, anchorHeight); 
		else
			refPair = resources.addImage(sw, sh, image, bitmapProvider, callback);
		
		return resources.createPattern(refPair).getShader();
	}

	@Override
	public void clipBounds(BoxRect box)
	{
		BoxRect rect = intersectClipBounds(box, Op.INTERSECT);
		clipBounds.intersectWith(rect);
	}
	
	private BoxRect intersectClipBounds(BoxRect rect, Op op)
	{
		// The box becomes a rectangle clip in page coordinates; its transformed bounds, rounded,
		// are returned so clipBounds can be narrowed.
		RectF newClip = new RectF(toRect(rect));
		
		PdfCanvas2 path = new PdfCanvas2();
		path.setFillType(FillType.EVEN_ODD);
		path.addRect(newClip, Direction.CW);
		mapMatrix(scratchMatrix);
		if (!scratchMatrix.isIdentity())
			path.transformPath(scratchMatrix, null);
		
		clipTransformedPath(path, op);
		
		path.computeBounds(newClip, true);
		return roundBounds(newClip);
	}

	/**
	 * Saved canvas state for this class, holding the absolute matrix and clip list stored by save.
	 */
	static class GraphicsState extends State
	{
		Matrix matrix = new Matrix();
		ArrayList<PdfCanvas2> clipPaths = new ArrayList<PdfCanvas2>();

		GraphicsState(PageCanvas canvas)
		{
			super(canvas);
		}
		
		@Override
		public void reset()
		{
			super.reset();
			clipPaths.clear();
		}		
	}

	private void applyMatrixAndClip()
	{
		// the writer's graphics state depth is 0 (none saved), 1 (clip level) or 2 (matrix level)
		if (writer.getStateDepth() == 2)
		{
			// Any pending clip or absolute matrix needs the matrix level dropped, back to depth 1;
			// a replaced clip also drops the clip level, down to depth 0.
			if (matrixOverridden || clipOverridden || !currentState.clipPaths.isEmpty())
				writer.restoreState();
			
			if (clipOverridden)
				writer.restoreState();
		}
		else
		{
			// At depth 0 nothing is applied, so the base values fold into the pending ones and
			// everything is written afresh.
			assert(writer.getStateDepth() == 0);
			if (!clipOverridden)
				currentState.clipPaths.addAll(0, baseState.clipPaths);
			
			if (!matrixOverridden)
				currentState.matrix.postConcat(baseState.matrix);
			
			baseState.clipPaths.clear();
			baseState.matrix.reset();
		}
			
		if (writer.getStateDepth() == 0)
			writer.saveState();
		
		Matrix newTs = currentState.matrix;
		// Depth 1 means the clip level is open: pending clips are written and recorded in
		// baseState, then the matrix level is opened and the full matrix is written there.
		if (writer.getStateDepth() == 1)
		{
			if (clipOverridden)
				baseState.clipPaths.clear();
			
			for (int i = 0, n = currentState.clipPaths.size(); i < n; ++i)
			{
				PdfCanvas2 path = currentState.clipPaths.get(i);
				modifyClip(path);
				baseState.clipPaths.add(path);
			}
			
			writer.saveState();
			if (matrixOverridden)
			{
				baseState.matrix.set(newTs);
			}
			else
			{
				baseState.matrix.preConcat(newTs);
				newTs = baseState.matrix;
			}
		}
		else
			baseState.matrix.preConcat(newTs);
		
		assert(writer.getStateDepth() == 2);
		if (!newTs.isIdentity())
			modifyCtm(newTs);

		// Pending state is cleared because it now lives in baseState and the writer.
		currentState.matrix.reset();
		currentState.clipPaths.clear();
		clipOverridden = matrixOverridden = false;
	}
		
	private void modifyCtm(Matrix ctm)
	{
		float[] values = ctmValues;
		ctm.getValues(values);
		// Android's matrix holds [scaleX skewX transX; skewY scaleY transY], while the PDF cm
		// takes a b c d e f with x' = a x + c y + e and y' = b x + d y + f, hence this order;
		// perspective values are not written.
		writer.writeNumber(values[Matrix.MSCALE_X]);
		writer.writeNumber(values[Matrix.MSKEW_Y]);
		writer.writeNumber(values[Matrix.MSKEW_X]);
		writer.writeNumber(values[Matrix.MSCALE_Y]);
		writer.writeNumber(values[Matrix.MTRANS_X]);
		writer.writeNumber(values[Matrix.MTRANS_Y]);
		writer.writeOperator("cm");
	}
	
	private void modifyClip(PdfCanvas2 path)
	{
		path.writeTo(writer);
		FillType fillType = path.getFillType();
		String op;
		assert(fillType == FillType.WINDING || fillType == FillType.EVEN_ODD);
		if (fillType == FillType.EVEN_ODD)
			op = "W*";
		else
			op = "W";
		
		// W or W* sets the clip with the path's fill rule, and n ends the path without painting
		// it.
		writer.writeOperator(op);
		writer.writeOperator("n");
	}
}
