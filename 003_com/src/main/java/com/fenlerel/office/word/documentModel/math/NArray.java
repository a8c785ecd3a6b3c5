/*
 * Lays out and paints one large math operator glyph together with two limit containers and a base
 * container that sits to the right of them. measureContent measures the children, builds the glyph
 * outline in local coordinates into pathCanvas, and records bounds, gap and axisHeight.
 * drawContent reuses that state, so a measure pass must come before every draw. The vertical
 * reference y is the glyph's centre line, and the base's baseline sits axisHeight below it.
 * NARY_LIMIT_LOCATION chooses whether the limits sit beside the glyph or are stacked above and
 * below it.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

/**
 * Children live in _elements in the fixed order base, lower, upper. The transient fields mirror
 * that list and hold layout state that measureContent rebuilds on every pass.
 */
public class NArray extends MathElement
{	
	/**
	 * lower feeds the ascent side and is drawn at a negative y offset, above the glyph centre.
	 * upper feeds the descent side and is drawn below it.
	 */
	protected transient HorizontalMathContainer upper, lower, base;
	
	/**
	 * Box of the operator glyph in its own coordinates, replaced by each glyph builder during
	 * measureContent. drawContent reads it, so it stays null until the first measure.
	 */
	protected transient Rect bounds;
	
	/**
	 * Distance from the glyph's centre line down to the base's baseline; the base is drawn at y +
	 * axisHeight.
	 */
	protected transient int axisHeight;
	/**
	 * Spacing from TextRun.getSpacing, used between the glyph and the limits, before the base, and
	 * as the ring thickness of integral types 3 to 5.
	 */
	protected transient int gap;
	/**
	 * Scratch matrix: it rotates glyph outlines while measuring and translates the finished
	 * outline while drawing.
	 */
	protected transient android.graphics.Matrix glyphMatrix;
	/**
	 * Scratch path: it holds a glyph outline in local coordinates while measuring, then receives
	 * the translated copy that is actually painted.
	 */
	protected transient PdfPath glyphPath;
	/**
	 * Final operator outline in local coordinates, kept from measure to draw.
	 */
	protected transient PdfPath pathCanvas; 
		
	/**
	 * Null arguments become empty containers, so all three slots are always filled. Both limits
	 * are shrunk one size step from whatever size they arrive with. Later size changes shift all
	 * three containers equally, so that step is preserved.
	 */
	public NArray (HorizontalMathContainer base, HorizontalMathContainer lower, HorizontalMathContainer upper)
	{
		if (base != null)
		{
			this.base = base;
		} else 
		{
			this.base = new HorizontalMathContainer ();
		}
		
		if (lower != null)
		{
			this.lower = lower;
		} else 
		{
			this.lower = new HorizontalMathContainer ();
		}
		this.lower.decreaseSize();
		
		if (upper != null)
		{
			this.upper = upper;
		} else 
		{
			this.upper = new HorizontalMathContainer ();
		}
		this.upper.decreaseSize();
		
		// Order matters: setElements reads index 0 as base, 1 as lower and 2 as upper.
		_elements = new ArrayList<MathElement> (3);
		_elements.add (this.base);
		_elements.add (this.lower);
		_elements.add (this.upper);
	}
	
	/**
	 * Sizes the box at 2.7 times the height and width of the non-bold 'T' text bounds; a 'T' 10
	 * high and 8 wide gives a 27 by 21 box. The closed outline of lines and cubics uses points
	 * that are fractions of the box (numerators over 527 across and 714 down), so the shape scales
	 * with the font. When isRight is set, the outline is rotated 180 degrees before it goes to
	 * pathCanvas. Returns the box width.
	 */
	private int drawBracketGlyph (DrawingCanvas canvas, int integralType, boolean isRight)
	{
		bounds = new Rect ();
		// Bold is switched off only for this measurement and restored right after, so the caller's
		// text style is left as it was.
		boolean isBold = canvas.getTextPaintStore().isBold();
		canvas.getTextPaintStore().setBold (false);
		canvas.getTextPaintStore().getTextBounds ("T", 0, 1, bounds);
		canvas.getTextPaintStore().setBold (isBold);
		float baseHeight = bounds.height();
		// The box is rebased to start at 0, so the outline coordinates below run from 0 to the box
		// size.
		bounds.top = 0;
		bounds.bottom = (int)(baseHeight * 2.7);
		float baseWidth = bounds.width();
		bounds.left = 0;
		bounds.right = (int)(baseWidth * 2.7); 
		
		// 0
		float x0 = bounds.width();
		float y0 = bounds.height();
		// 1
		float x1 = x0;
		// Example: for a box 27 high, y1 = 700/714 * 27, about 26.5, which is just above the
		// bottom edge.
		float y1 = 700f / 714f * y0;
		// 2 - 3 - 4 
		float x2 = 477f / 527f * x0;
		float y2 = 690f / 714f * y0; //  cubic control point handle
		// 
		float x3 = 477f / 527f * x0;
		float y3 = 666f / 714f * y0; //  cubic control point handle
		//
		float x4 = 476f / 527f * x0;
		float y4 = 615f / 714f * y0;
		// 5
		float x5 = 476f / 527f * x0;
		float y5 = 95f / 714f * y0;
		// 6 - 7 - 8
		float x6 = 476f / 527f * x0;
		float y6 = 58f / 714f * y0; //  cubic control point handle
		// 
		float x7 = 473f / 527f * x0;
		float y7 = 23f / 714f * y0; //  cubic control point handle
		//
		float x8 = x0;
		float y8 = 15f / 714f * y0;
		// 9
		float x9 = x0;
		float y9 = 0;
		// 10
		float x10 = 0;
		float y10 = 0;
		// 11
		float x11 = x10;
		float y11 = 15f / 714f * y0;
		// 12 - 13 - 14
		float x12 = 36f / 527f * x0;
		float y12 = 21f / 714f * y0; //  cubic control point handle
		// 
		float x13 = 50f / 527f * x0;
		float y13 = 35f / 714f * y0; //  cubic control point handle
		//
		float x14 = 51f / 527f * x0;
		float y14 = 70f / 714f * y0;
		// 15
		float x15 = 51f / 527f * x0;
		float y15 = 643f / 714f * y0;
		// 16 - 17 - 18
		float x16 = 50f / 527f * x0;
		float y16 = 688f / 714f * y0; //  cubic control point handle
		//
		float x17 = 27f / 527f * x0;
		float y17 = 697f / 714f * y0; //  cubic control point handle
		// 19
		float x19 = 0;
		float y19 = 700f / 714f * y0;
		// 20
		float x20 = 0;
		float y20 = y0;
		// 21
		float x21 = 148f / 527f * x0;
		float y21 = y0;
		// 22
		float x22 = x21;
		float y22 = 700f / 714f * y0;
		// 23 - 24 - 25 
		float x23 = 93f / 527f * x0;
		float y23 = 694f / 714f * y0; //  cubic control point handle
		//
		float x24 = 98f / 527f * x0;
		float y24 = 655f / 714f * y0; //  cubic control point handle
		// 
		float x25 = 96f / 527f * x0;
		float y25 = 616f / 714f * y0;
		// 26
		float x26 = 96f / 527f * x0;
		float y26 = 24f / 714f * y0;
		// 27
		float x27 = 431f / 527f * x0;
		float y27 = 24f / 714f * y0;
		// 28
		float x28 = 431f / 527f * x0;
		float y28 = 643f / 714f * y0;
		// 29 - 30  - 31
		float x29 = 429f / 527f * x0;
		float y29 = 684f / 714f * y0; //  cubic control point handle
		//
		float x30 = 414f / 527f * x0;
		float y30 = 695f / 714f * y0; //  cubic control point handle
		// 
		float x31 = 381f / 527f * x0;
		float y31 = 700f / 714f * y0;
		// 32
		float x32 = 381f / 527f * x0;
		float y32 = y0;
		//
		glyphPath.reset ();
		glyphPath.moveTo (x0, y0); // 0
		glyphPath.lineTo (x1, y1); // 1
		glyphPath.cubicTo (x2, y2, x3, y3, x4, y4); // 2 - 3 - 4 
		glyphPath.lineTo (x5, y5); // 5
		glyphPath.cubicTo (x6, y6, x7, y7, x8, y8); // 6 - 7 - 8
		glyphPath.lineTo (x9, y9); // 9
		glyphPath.lineTo (x10, y10); // 10
		glyphPath.lineTo (x11, y11); // 11
		glyphPath.cubicTo (x12, y12, x13, y13, x14, y14); // 12 - 13 - 14
		glyphPath.lineTo (x15, y15); // 15
		glyphPath.cubicTo (x16, y16, x17, y17, x19, y19); // 16 - 17 - 19
		glyphPath.lineTo (x20, y20); // 20
		glyphPath.lineTo (x21, y21); // 21
		glyphPath.lineTo (x22, y22); // 22
		glyphPath.cubicTo (x23, y23, x24, y24, x25, y25); // 23 - 24 - 25 
		glyphPath.lineTo (x26, y26); // 26
		glyphPath.lineTo (x27, y27); // 27
		glyphPath.lineTo (x28, y28); // 28
		glyphPath.cubicTo (x29, y29, x30, y30, x31, y31); // 29 - 30  - 31
		glyphPath.lineTo (x32, y32); // 32
		glyphPath.close ();

		glyphMatrix.reset();
		// A half turn about the box centre maps the box onto itself, so bounds stays valid for
		// both orientations.
		if (isRight)
		{
			glyphMatrix.setRotate (180f, x0 / 2f, y0 / 2f);
		}
		
		// The outline, rotated or not, is transformed into pathCanvas, the path that drawContent
		// later paints.
		glyphPath.transformInto (glyphMatrix, pathCanvas);
		
		return bounds.width();
	}
	
	/**
	 * True only when the property exists and is set; a missing property leaves the lower limit
	 * shown.
	 */
	private boolean isLowerHidden ()
	{
		BooleanProperty p = (BooleanProperty)getProperty (MathProperties.NARY_LOWER_HIDDEN);
		if (p != null &&  p.getValue())
		{
			return true;
		}
		return false;
	}
	
	private boolean isUpperHidden ()
	{
		BooleanProperty p = (BooleanProperty)getProperty (MathProperties.NARY_UPPER_HIDDEN);
		if (p != null &&  p.getValue())
		{
			return true;
		}
		return false;
	}
	
	private boolean isFixedHeightLimit ()
	{
		return false;
	}

	/**
	 * Value 0 puts the limits beside the glyph. Any other stored value takes the stacked branch in
	 * both measure and draw, and measure asserts that it is 1. Returns 1 when the property is
	 * absent.
	 */
	private int getAlignment ()
	{
		IntProperty p = (IntProperty)getProperty (MathProperties.NARY_LIMIT_LOCATION);
		if (p != null)
		{
			return p.getValue();
		}
		return 1;
	}

	/**
	 * Maps NARY_CHARACTER (0 when absent) to a builder: 0 to 5 go to drawIntegralGlyph and 6 to
	 * drawSumGlyph. Pairs 7/8, 9/10 and 11/12 go to the bracket, coproduct and vee builders; types
	 * 8, 10 and 11 get the rotation. Each builder sets bounds, fills pathCanvas and returns the
	 * glyph width.
	 */
	private int drawOperatorGlyph (DrawingCanvas canvas)
	{
		int type = 0;
		
		IntProperty p = (IntProperty)getProperty (MathProperties.NARY_CHARACTER);
		if (p != null)
		{
			type = p.getValue ();
		}
		
		int width = 0;
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				width = drawIntegralGlyph (canvas, type);
				break;
			case 6:
				width = drawSumGlyph (canvas, type);
				break;
			case 7:
				width = drawBracketGlyph (canvas, type, false);
				break;
			case 8:
				width = drawBracketGlyph (canvas, type, true);
				break;
			case 9:
				width = drawCoproductGlyph (canvas, type, false);
				break;
			case 10:
				width = drawCoproductGlyph (canvas, type, true);
				break;
			case 11:
				width = drawVeeGlyph (canvas, type, true);
				break;
			case 12:
				width = drawVeeGlyph (canvas, type, false);
				break;
			// An unknown value leaves an empty box and width 0, so the later bounds arithmetic
			// still works and nothing is drawn. The assert fires only when assertions are enabled.
			default:
				bounds = new Rect ();
				assert (false);
		}
		return width;
	}
	
	/**
	 * Follows the same scheme as drawBracketGlyph, but the box is 2.3 times the 'T' width. Points
	 * are fractions over 441 across and 704 down, and isRight rotates the outline 180 degrees.
	 */
	private int drawCoproductGlyph (DrawingCanvas canvas, int integralType, boolean isRight)
	{
		bounds = new Rect ();
		boolean isBold = canvas.getTextPaintStore().isBold();
		canvas.getTextPaintStore().setBold (false);
		canvas.getTextPaintStore().getTextBounds ("T", 0, 1, bounds);
		canvas.getTextPaintStore().setBold (isBold);
		float baseHeight = bounds.height();
		bounds.top = 0;
		bounds.bottom = (int)(baseHeight * 2.7);
		float baseWidth = bounds.width();
		bounds.left = 0;
		bounds.right = (int)(baseWidth * 2.3); 

		float x0 = bounds.width();
		float y0 = bounds.height();

		//
		// 0
		float x3 = x0;
		float y3 = 0;
		// 1
		float x4 = 397f / 441f * x0;
		float y4 = 0;
		// 2
		float x5 = x4;
		float y5 = 469f / 704f * y0;
		// 3 - 4 - 5
		float x6 = 393f / 441f * x0;
		float y6 = 632f / 704f * y0;
		//
		float x7 = 316f / 441f * x0;
		float y7 = 669f / 704f * y0;
		//
		float x8 = 221f / 441f * x0;
		float y8 = 667f / 704f * y0;
		// 6 - 7 - 8
		float x9 = 62f / 441f * x0;
		float y9 = 670f / 704f * y0;
		//
		float x10 = 52f / 441f * x0;
		float y10 = 560f / 704f * y0;
		//
		float x11 = 45f / 441f * x0;
		float y11 = 469f / 704f * y0;
		// 9
		float x12 = x11;
		float y12 = 0;
		// 10
		float x13 = 0;
		float y13 = 0;
		// 11
		float x14 = 0;
		float y14 = 469f / 704f * y0;
		// 12 - 13 - 14
		float x15 = 8f / 441f * x0;
		float y15 = 618f / 704f * y0;
		//
		float x16 = 56f / 441f * x0;
		float y16 = 703f / 704f * y0;
		//
		float x17 = 221f / 441f * x0;
		float y17 = y0;
		// 15 - 16 - 17
		float x18 = 395f / 441f * x0;
		float y18 = 703f / 704f * y0;
		//
		float x19 = 435f / 441f * x0;
		float y19 = 593f / 704f * y0;
		//
		float x20 = x0;
		float y20 = 469f / 704f * y0;
		
		glyphPath.reset();
		glyphPath.moveTo (x3, y3); // 0
		glyphPath.lineTo (x4, y4); // 1
		glyphPath.lineTo (x5, y5); // 2
		glyphPath.cubicTo (x6, y6, x7, y7, x8, y8); // 3 - 4 - 5
		glyphPath.cubicTo (x9, y9, x10, y10, x11, y11); // 6 - 7 - 8 
		glyphPath.lineTo (x12, y12); // 9
		glyphPath.lineTo (x13, y13); // 10
		glyphPath.lineTo (x14, y14); // 11
		glyphPath.cubicTo (x15, y15, x16, y16, x17, y17); // 12 - 13 - 14 
		glyphPath.cubicTo (x18, y18, x19, y19, x20, y20); // 15 - 16 - 17
		glyphPath.close();

		glyphMatrix.reset();
		if (isRight)
		{
			glyphMatrix.setRotate (180f, x0 / 2f, y0 / 2f);
		}
		
		glyphPath.transformInto (glyphMatrix, pathCanvas);
		
		return bounds.width();
	}
	
	/**
	 * Builds a closed seven-point polygon with no curves. The box is 2.7 times the 'T' height and
	 * 2.3 times its width, with points as fractions over 488 across and 677 down.
	 */
	private int drawVeeGlyph (DrawingCanvas canvas, int integralType, boolean isRight)
	{
		bounds = new Rect ();
		boolean isBold = canvas.getTextPaintStore().isBold();
		canvas.getTextPaintStore().setBold (false);
		canvas.getTextPaintStore().getTextBounds ("T", 0, 1, bounds);
		canvas.getTextPaintStore().setBold (isBold);
		float baseHeight = bounds.height();
		bounds.top = 0;
		bounds.bottom = (int)(baseHeight * 2.7);
		float baseWidth = bounds.width();
		bounds.left = 0;
		bounds.right = (int)(baseWidth * 2.3); 
		
		float x0 = bounds.width();
		float y0 = bounds.height();

		//
		// 0
		float x2 = x0;
		float y2 = 0;
		// 1
		float x3 = 441f / 488f * x0;
		float y3 = 0;
		// 2
		float x4 = 244f / 488f * x0;
		float y4 = 617f / 677f * y0;
		// 3
		float x5 = 47f / 488f * x0;
		float y5 = 0;
		// 4
		float x6 = 0;
		float y6 = 0;
		// 5
		float x7 = 215f / 488f * x0;
		float y7 = y0;
		// 6
		float x8 = 273f / 488f * x0;
		float y8 = y0;
		
		glyphPath.reset();
		glyphPath.moveTo (x2, y2); // 0
		glyphPath.lineTo (x3, y3); // 1
		glyphPath.lineTo (x4, y4); // 2
		glyphPath.lineTo (x5, y5); // 3
		glyphPath.lineTo (x6, y6); // 4
		glyphPath.lineTo (x7, y7); // 5
		glyphPath.lineTo (x8, y8); // 6
		glyphPath.close();

		glyphMatrix.reset();
		if (isRight)
		{
			glyphMatrix.setRotate (180f, x0 / 2f, y0 / 2f);
		}
		
		glyphPath.transformInto (glyphMatrix, pathCanvas);
		
		return bounds.width();
	}
	
	/**
	 * Applies the span properties stored under CONTROL_PROPERTIES to the canvas text paint. If the
	 * container, its properties or the property set is missing or empty, the current style is left
	 * untouched.
	 */
	private void applyContainerStyle (DocumentModel document, DrawingCanvas canvas)
	{
		ContainerProperty cp = (ContainerProperty)getProperty (MathProperties.CONTROL_PROPERTIES);
		if (cp != null)
		{
			SpanProperties sp = (SpanProperties)cp.getProperties();
			if (sp != null && !sp.isEmpty())
			{
				NumberingRenderer.applySpanProperties (document, canvas, sp);
			}
		}		
	}
	
	/**
	 * Sizes the box from the bold '∫' text bounds, stretched by half its height at each end; a
	 * glyph 21 high gains 10 above and 10 below, 41 in all. One stroke is built in a fresh path
	 * and appended to pathCanvas once, twice or three times, and types 3 to 5 add rings. gap must
	 * already be set, which measureContent does before calling this.
	 */
	private int drawIntegralGlyph (DrawingCanvas canvas, int integralType)
	{
		bounds = new Rect ();
		boolean isBold = canvas.getTextPaintStore().isBold();
		canvas.getTextPaintStore().setBold (true);
		canvas.getTextPaintStore().getTextBounds ("∫", 0, 1, bounds);
		canvas.getTextPaintStore().setBold (isBold);
		int baseHeight = bounds.height();
		bounds.top -= baseHeight / 2;
		bounds.bottom += baseHeight / 2;

		int width = bounds.width();
		int height = bounds.height();
		int fixedHeight = 0;
		if (isFixedHeightLimit ())
		{
			fixedHeight = Math.max (base.getAscent(), base.getDescent()) * 2;
			bounds.top = 0;
			bounds.bottom = fixedHeight;
		}
		
		// A separate path is used because the stroke may be appended several times at different
		// offsets.
		PdfPath path = canvas.createPath (); 
		// upper end of the stroke
		float x0 = width;
		float y0 = 0.013487476f * height;
		float x1 = 0.23893805f * width; // cubic handle
		float y1 = -0.10789981f * height;
		float x3 = 0.38495576f * width; // cubic handle
		float y3 = 1.1040462f * height;
		float x4 = 0.11061947f * width;
		float y4 = (fixedHeight != 0 ? fixedHeight : height) - 0.10404624f * height;
		// point on the line through (x0, y0) and (x4, y4)
		float x2 = 0.38938054f * width;
		float y2 = (y0 - y4) * (x2 - x4) / (x0 - x4) + y4;
		float x5 = width * 0.017699115f;
		float y5 = (fixedHeight != 0 ? fixedHeight : height) - 0.10404624f * height;
		// lower end of the stroke
		float x6 = 0;
		float y6 = (fixedHeight == 0 ? height : fixedHeight) - 0.013487476f * height;
		float x10 = width * 0.8893805f;
		float y10 = height * 0.10404624f;
		// the lower curve reuses the handle offsets of the upper one
		float x7 = x0 - x1;
		float y7 = y0 - y1 + y6;
		float x9 = x10 - (x3 - x4);
		float y9 = y10 - (y3 - y4);
		// point on the line through (x6, y6) and (x10, y10)
		float x8 = width * 0.6106195f;
		float y8 = y6 + (y10 - y6) * (x8 - x6) / (x10 - x6);
		float x11 = width * 0.9823009f;
		float y11 = 0.10404624f * height;
		
		path.moveTo (x0, y0);
		path.cubicTo (x1, y1, x2, y2, x2, y2);
		path.cubicTo (x3, y3, x4, y4, x4, y4);
		path.lineTo (x5, y5);
		path.lineTo (x6, y6);
		path.cubicTo (x7, y7, x8, y8, x8, y8);
		path.cubicTo (x9, y9, x10, y10, x10, y10);
		path.lineTo (x11, y11);
		path.close();
		
		// width is the single-stroke width. The cases below widen bounds, but width keeps this
		// value for the ring radius.
		width = bounds.width();
		switch (integralType)
		{
			case 0:
			case 3:
			{
				pathCanvas.appendPath (path);
				break;
			}
			// The copies overlap: each one starts two thirds of a stroke width to the right of the
			// previous. Width 12 gives copies at 0 and 8, and bounds grows to about five thirds of
			// the width.
			case 1:
			case 4:
			{
				bounds.left = 0;
				bounds.right = (int)(1.6666666f * width);
				pathCanvas.appendPath (path);
				pathCanvas.appendPathOffset (path, 0.6666667f * width, 0);
				break;
			}
			case 2:
			// Three copies; for width 12 they start at 0, 8 and 16, and the box grows to about
			// seven thirds of the width.
			case 5:
			{
				bounds.left = 0;
				bounds.right = (int)(2.3333333f * width);
				pathCanvas.appendPath (path);
				pathCanvas.appendPathOffset (path, 0.6666667f * width, 0);
				pathCanvas.appendPathOffset (path, 1.3333334f * width, 0);
				break;
			}
			default:
				assert (false);
		}
		
		if (integralType == 3 || 
			integralType == 4 ||
			integralType == 5)
		{
			// add rings
			RectF ring1 = new RectF ();
			// The outer oval spans the full box width, but its height is one stroke width. The
			// inner oval is inset by gap on every side; width 12 and gap 2 give radii 6 and 4.
			float radius = width / 2f;
			float radius1 = (width - gap * 2) / 2f;
			ring1.left = 0;
			ring1.right = bounds.width();
			ring1.top = bounds.height() / 2 - radius;
			ring1.bottom = radius + bounds.height() / 2;
			pathCanvas.addOval (ring1, Path.Direction.CCW);
			
			RectF ring2 = new RectF ();
			ring2.left = gap;
			ring2.right = bounds.width() - gap;
			ring2.top = bounds.height() / 2 - radius1;
			ring2.bottom = radius1 + bounds.height() / 2;
			// The inner oval is wound opposite to the outer one. Under a non-zero winding fill its
			// interior cancels, so only the band between the two ovals is filled.
			pathCanvas.addOval (ring2, Path.Direction.CW);
		}
		return bounds.width();		
	}
	
	/**
	 * The box is 2.7 times the 'T' height and 2.6 times its width, with points as fractions over
	 * 459 across and 714 down. Unlike the other builders, it writes straight into pathCanvas with
	 * no glyphPath or rotation step.
	 */
	private int drawSumGlyph (DrawingCanvas canvas, int integralType)
	{
		bounds = new Rect ();
		boolean isBold = canvas.getTextPaintStore().isBold();
		canvas.getTextPaintStore().setBold (false);
		canvas.getTextPaintStore().getTextBounds ("T", 0, 1, bounds);
		canvas.getTextPaintStore().setBold (isBold);
		float baseHeight = bounds.height();
		bounds.top = 0;
		bounds.bottom = (int)(baseHeight * 2.7);
		float baseWidth = bounds.width();
		bounds.left = 0;
		bounds.right = (int)(baseWidth * 2.6); 
		
		// 0
		float x0 = bounds.width();
		float y0 = bounds.height();
		// 1
		float x1 = 425f / 459f * x0;
		float y1 = 108f / 714f * y0;
		// cubic control point handle
		float x21 = 419f / 459f * x0;
		float y21 = 63f / 714f * y0;
		// cubic control point handle
		float x22 = 409f / 459f * x0;
		float y22 = 27f / 714f * y0;
		// 2
		float x3 = 369f / 459f * x0;
		float y3 = 24f / 714f * y0;
		// 3
		float x4 = 80f / 459f * x0;
		float y4 = 24f / 714f * y0;
		// 4
		float x5 = 299f / 459f * x0;
		float y5 = 321f / 714f * y0;
		// 5
		float x6 = 299f / 459f * x0;
		float y6 = 343f / 714f * y0;
		// 6
		float x7 = 63f / 459f * x0;
		float y7 = 662f / 714f * y0;
		// 7
		float x8 = 390f / 459f * x0;
		float y8 = 662f / 714f * y0;
		// 8 - 9
		float x91 = 409f / 459f * x0;
		float y91 = 657f / 714f * y0; //  cubic control point handle
		float x92 = 432f / 459f * x0;
		float y92 = 652f / 714f * y0; //  cubic control point handle
		float x9 = 433f / 459f * x0;
		float y9 = 581f / 714f * y0;
		// 10
		float x10 = x0;
		float y10 = 581f / 714f * y0;
		// 11
		float x11 = 449f / 459f * x0;
		float y11 = y0;
		// 12
		float x12 = 0;
		float y12 = y0;
		// 13
		float x13 = 0f / 459f * x0;
		float y13 = 690f / 714f * y0;
		// 14
		float x14 = 258f / 459f * x0;
		float y14 = 350f / 714f * y0;
		// 15
		float x15 = 9f / 459f * x0;
		float y15 = 27f / 714f * y0;
		// 16
		float x16 = 9f / 459f * x0;
		float y16 = 0;
		// 17
		float x17 = 449f / 459f * x0;
		float y17 = 0;
		// 18
		float x18 = 449f / 459f * x0;
		float y18 = 108f / 714f * y0;
		
		pathCanvas.moveTo (x1, y1);
		pathCanvas.cubicTo (x21, y21, x22, y22, x3, y3);
		pathCanvas.lineTo (x4, y4);
		pathCanvas.lineTo (x5, y5);
		pathCanvas.lineTo (x6, y6);
		pathCanvas.lineTo (x7, y7);
		pathCanvas.lineTo (x8, y8);
		pathCanvas.cubicTo (x91, y91, x92, y92, x9, y9);
		pathCanvas.lineTo (x10, y10);
		pathCanvas.lineTo (x11, y11);
		pathCanvas.lineTo (x12, y12);
		pathCanvas.lineTo (x13, y13);
		pathCanvas.lineTo (x14, y14);
		pathCanvas.lineTo (x15, y15);
		pathCanvas.lineTo (x16, y16);
		pathCanvas.lineTo (x17, y17);
		pathCanvas.lineTo (x18, y18);
		pathCanvas.close();
		
		return bounds.width();
	}
	
	/**
	 * Order is significant. Children that already have content are measured in the incoming style.
	 * Then the control properties are applied and the empty children are measured in that style.
	 * Finally the font is rescaled for this element's size before gap, axisHeight and the glyph
	 * are derived from it.
	 */
	@Override
	protected void measureContent (DocumentModel document, DrawingCanvas canvas)
	{
		// Every value is recomputed from zero on each pass.
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;

		// The matrix and paths are transient, so they are created on the first pass. On later
		// passes they are reset so that no outline from an earlier pass remains.
		if (glyphMatrix == null)
		{
			glyphMatrix = new android.graphics.Matrix ();
		} else 
		{
			glyphMatrix.reset ();
		}
		if (glyphPath == null)
		{
			glyphPath = canvas.createPath ();
		} else 
		{
			glyphPath.reset ();
		}
		if (pathCanvas == null)
		{
			pathCanvas = canvas.createPath ();
		} else 
		{
			pathCanvas.reset ();
		}
		
		boolean lowerHidden = isLowerHidden ();
		boolean upperHidden = isUpperHidden ();
		
		int alignment = getAlignment();
		
		if (!lowerHidden && !lower.isEmpty())
		{
			lower.measure (document, canvas);
		}
		if (!upperHidden && !upper.isEmpty())
		{
			upper.measure (document, canvas);
		}
		
		if (!base.isEmpty())
		{
			base.measure (document, canvas);
		}
		
		applyContainerStyle (document, canvas);
		
		// Empty containers are measured only after applyContainerStyle, so their size follows the
		// control properties.
		if (!lowerHidden && lower.isEmpty())
		{
			lower.measure (document, canvas);
		}
		if (!upperHidden && upper.isEmpty())
		{
			upper.measure (document, canvas);
		}
		
		if (base.isEmpty())
		{
			base.measure (document, canvas);
		}
		
		// adjust the text run
		float baseFontSize = canvas.getTextPaintStore().getTextSize();
		// The scaled size stays in effect for the gap, axisHeight and glyph measurements below.
		canvas.getTextPaintStore().setTextSize (TextRun.scaleFontSize (_size, baseFontSize));
		
		gap = TextRun.getSpacing (canvas);
		
		float fontScaleAscent = canvas.getTextPaintStore().getAscent() + 
								canvas.getTextPaintStore().getDescent();
		// Takes 35 percent of ascent plus descent and rounds up unless the result is whole: a sum
		// of 21 gives 7.35 + 0.999, truncated to 8, while 20 gives 7.999, truncated to 7.
		axisHeight = (int)(0.35f * fontScaleAscent + 0.999);
		
		// update the operator's glyphs, its 'bounds' object  
		// and sets the '_width'
		_width = drawOperatorGlyph (canvas); 
		
		//	update the extents and the width
		int upperDescent = 0,
			upperBottomExtent = 0;
		int upperWidth = 0, lowerWidth = 0;
		
		// A hidden limit adds no height or width, even when it holds content.
		if (!upperHidden)
		{
			upperBottomExtent = upper.getBottomExtent();
			upperDescent = upper.getDescent();
			upperWidth = upper.getWidth();
		}
		int lowerTopExtent = 0, lowerAscent = 0;
		if (!lowerHidden)
		{
			lowerAscent = lower.getAscent();
			lowerTopExtent = lower.getTopExtent();
			lowerWidth = lower.getWidth();
		}
		
		// Limits beside the glyph: yLimit is half the glyph height minus gap. A limit whose half
		// height stays under yLimit straddles the glyph's edge; a taller one pushes the extent out
		// by what exceeds yLimit. Example: glyph 40 high and gap 3 give yLimit 17. A lower limit
		// 20 tall gives ascent 10 + 20 = 30, and one 40 tall gives 40 + 20 - 17 = 43.
		if (0 == alignment)
		{
			// limits beside the operator
			int yLimit = bounds.height() / 2 - gap;
			
			if ((lowerAscent + lowerTopExtent) / 2 < yLimit)
			{
				topExtent = ascent = Math.max ((lowerTopExtent + lowerAscent) / 2 + bounds.height() / 2, 
												  base.getAscent() - axisHeight);
			} else 
			{
				topExtent = ascent = Math.max (lowerTopExtent + lowerAscent + 
												  bounds.height() / 2 - yLimit,
												  base.getAscent() - axisHeight);
			}
			
			if ((upperBottomExtent + upperDescent) / 2 < yLimit)
			{
				bottomExtent = descent = Math.max (bounds.height() / 2 + (upperBottomExtent + upperDescent) / 2,
													  base.getDescent() + axisHeight);
		    } else
			{
				bottomExtent = descent = Math.max (bounds.height() / 2 + (upperBottomExtent + upperDescent) - yLimit,
													  base.getDescent() + axisHeight);
		    }
			
			// The width is the widest limit plus the glyph, then gap, then the base, which
			// drawContent right-aligns at the end.
			_width = Math.max (upperWidth, lowerWidth) + bounds.width() + gap + base.getWidth();
		} else
		{
			// limits above and below the operator
			assert (1 == alignment);
			// Stacked limits: each adds its full height plus gap beyond the glyph's half height.
			// Ascent and descent never drop below the base's own values, shifted by axisHeight.
			topExtent = ascent = Math.max (lowerTopExtent + lowerAscent + bounds.height() / 2 + gap,
											  base.getAscent() - axisHeight);
			bottomExtent = descent = Math.max (bounds.height() / 2 + upperBottomExtent + upperDescent + gap,
												  base.getDescent() + axisHeight);
			
			// The limits and the glyph share one column as wide as the widest of them. Limits of
			// 30 and 20, glyph 25, gap 3 and base 50 give 30 + 3 + 50 = 83.
			_width = Math.max (Math.max (upperWidth, lowerWidth), bounds.width()) + gap + base.getWidth();
		}
	}

	/**
	 * Uses bounds, gap, axisHeight and pathCanvas from the last measureContent, so it must follow
	 * a measure. The offsets repeat the cases chosen in measureContent, so the drawing stays
	 * inside the measured extents.
	 */
	@Override
	protected void drawContent (DocumentModel document, DrawingCanvas canvas, float x, float y)
	{
		boolean lowerHidden = isLowerHidden ();
		boolean upperHidden = isUpperHidden ();
		
		int alignment = getAlignment();
		// Same threshold as yLimit in measureContent; the two must agree, or the limits land
		// outside the measured extents.
		int limitedY = bounds.height() / 2 - gap;
		
		if (!lowerHidden)
		{
			int lowerAscent = lower.getAscent();
			int lowerTopExtent = lower.getTopExtent();
			
			if (0 == alignment)
			{
				int shiftY = 0;
				int shiftX = 0;
				if ((lowerAscent + lowerTopExtent) / 2 < limitedY)
				{
					shiftY = -bounds.height() / 2 + (lowerAscent + lowerTopExtent) / 2 - lowerTopExtent;
				} else 
				{
					shiftY = -gap - lowerTopExtent;
				}
				// In the beside layout, the limits start right after the glyph box.
				shiftX = bounds.width();
				lower.draw (document, canvas, shiftX + x, shiftY + y);
			} else
			{
				assert (1 == alignment);
				int shiftY = 0;
				int shiftX = 0;
				// Centres the limit in the column to the left of the gap and base. With _width 83,
				// base 50, gap 3 and a lower limit 20 wide, the column is 30 and the limit starts
				// at 15 - 10 = 5.
				shiftX = (_width - base.getWidth() - gap) / 2 - lower.getWidth() / 2; 
				shiftY = -bounds.height() / 2 - gap - lower.getTopExtent();
				lower.draw (document, canvas, shiftX + x, shiftY + y);
			}
		}
		
		if (!upperHidden)
		{
			int upperBottomExtent = upper.getBottomExtent();
			int upperDescent = upper.getDescent();
		
			if (0 == alignment)
			{
				int shiftX = 0;
				int shiftY = 0;
				
				if ((upperBottomExtent + upperDescent) / 2 < limitedY)
				{
					shiftY = bounds.height() / 2 + 
							(upperBottomExtent + upperDescent) / 2 - upperDescent;
				} else 
				{
					shiftY = upperBottomExtent + gap;
				}
				shiftX = bounds.width();
				upper.draw (document, canvas, shiftX + x, shiftY + y);
			} else 
			{
				int shiftY = 0;
				int shiftX = 0;
				shiftX = (_width - base.getWidth() - gap) / 2 - upper.getWidth() / 2; 
				shiftY = bounds.height() / 2 + gap + upper.getBottomExtent();
				upper.draw (document, canvas, shiftX + x, shiftY + y);
			}
		}
		
		// The base is right-aligned within _width, and its baseline sits axisHeight below y.
		base.draw (document, canvas, x + _width - base.getWidth(), y + axisHeight);

		// draw the central glyph
		float shiftX = 0;
		float shiftY = 0;
		
		if (1 == alignment)
		{
			// In the stacked layout the glyph is centred in the same column as the limits; the
			// beside layout leaves it at x.
			shiftX = (_width - base.getWidth() - gap) / 2 - bounds.width() / 2;
		}
		// Lifts the glyph by half its height so it is centred on y.
		shiftY = -bounds.height() / 2; 

		// The matrix is now used only as a translation; any rotation was already applied to
		// pathCanvas during measure.
		glyphMatrix.reset();
		glyphMatrix.setTranslate (shiftX + x, shiftY + y);
				
		// The glyph is always filled in black with anti-aliasing, whatever the text colour.
		canvas.paint.setColor (Color.BLACK);
		canvas.paint.setAntiAlias (true);
		canvas.paint.setStyle (Paint.Style.FILL);
		
		// pathCanvas keeps its local coordinates; the positioned copy overwrites glyphPath, which
		// the next measure pass resets anyway.
		pathCanvas.transformInto (glyphMatrix, glyphPath);
		canvas.drawPath (glyphPath, canvas.paint);
		
	}
	
	/**
	 * Passes the change on to all three containers, preserving the size step the constructor set
	 * between the base and the limits.
	 */
	@Override
	public void increaseSize ()
	{
		super.increaseSize ();
		base.increaseSize ();
		upper.increaseSize ();
		lower.increaseSize ();
	}
	
	@Override
	public void decreaseSize ()
	{
		super.decreaseSize ();
		base.decreaseSize ();
		upper.decreaseSize ();
		lower.decreaseSize ();
	}
	
	/**
	 * Expects base, lower and upper in that order, as the constructor builds the list. The list is
	 * used as given, and the limits are not shrunk here as they are in the constructor. The
	 * asserts check this only when assertions are enabled.
	 */
	@Override
	public void setElements (ArrayList<MathElement> elements)
	{
		_elements = elements;
		assert (_elements.size() == 3);
		assert (_elements.get (0) instanceof HorizontalMathContainer);
		assert (_elements.get (1) instanceof HorizontalMathContainer);
		assert (_elements.get (2) instanceof HorizontalMathContainer);
		base = (HorizontalMathContainer)_elements.get(0);
		lower = (HorizontalMathContainer)_elements.get(1);
		upper = (HorizontalMathContainer)_elements.get(2);
	}
	
	/**
	 * Fixes the serialization identifier. The transient container fields are not serialized and
	 * can be restored from _elements by setElements, while the layout fields are rebuilt by the
	 * next measureContent.
	 */
	private static final long serialVersionUID = 9197263922658714231L;
}
