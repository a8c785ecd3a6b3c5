/*
 * Wraps an Android Canvas with one anti-aliased Paint for lines and fills and one anti-aliased
 * TextPaint, and offers the drawing and measuring calls the chart code uses: rectangles, borders,
 * filled paths, and plain, rotated, vertical, ellipsized and wrapped text. Both paints are state
 * shared across calls. fillRect, fillPath and drawBorder overwrite the pen color and leave it set,
 * and text calls use whatever size, color and typeface were last set. Paths are built through a
 * PathSink from createPathBuilder and handed back to fillPath. save and restoreToCount pass
 * straight to the canvas so callers can bracket clipping.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * A class that provides methods for drawing
 * rectangles and texts on a canvas
 *
 */
public class CanvasPainter
{
	/**
	 * fillPath casts to PathBuilder to reach the underlying Path, so only sinks made by
	 * createPathBuilder can be filled.
	 */
	public interface PathSink
	{
		void arcTo(RectF oval, float startAngle, float sweepAngle);
		void lineTo(float x, float y);
		void rLineTo (float x1, float y1);
		void moveTo(float x, float y);
		void reset();
	}
	
	public Canvas canvas;
	public Paint paint;
	public TextPaint textPaint;

	public CanvasPainter(Canvas canvas)
	{
		this.canvas = canvas;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Captured right after the TextPaint is created so resetFont can undo any later
		// setTextSize.
		defaultTextSize = textPaint.getTextSize();
	}

	/** The text size the painter started with, for resetFont. */
	private final float defaultTextSize;

	/** Sets the color of lines, shapes and text alike. */
	public void setColor(int color)
	{
		paint.setColor(color);
		textPaint.setColor(color);
	}

	/** Goes back to the normal typeface at the starting text size. */
	public void resetFont()
	{
		setNormalTypeface();
		textPaint.setTextSize(defaultTextSize);
	}

	/** The height of a line of text: ascent plus descent. */
	public float getFontHeight()
	{
		// Android font ascent is negative, so subtracting it adds its size: for example, ascent
		// -11 and descent 3 give 14.
		return textPaint.descent() - textPaint.ascent();
	}

	public void drawLine2(float x1, float y1, float x2, float y2)
	{
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
	
	/**
	 * Fill <code>rc</code> with color <code>color</code>.
	 */
	public void fillRect(Rect rc, int color)
	{
		paint.setColor(color);
		canvas.drawRect(rc, paint);
	}
	
	public void fillPath (PathSink path, int color)
	{
		paint.setColor(color);
		Paint.Style old = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		// Any other PathSink fails this cast with a ClassCastException. The old style is put back
		// afterwards, but the color set above stays.
		canvas.drawPath(((PathBuilder)path).path, paint);
   	    paint.setStyle(old);
	}
	
	public void drawString(String text, float x, float y)
	{
		if (text != null && text.length() > 0)
			canvas.drawText(text, x, y, textPaint);
	}
	
	public void drawEllipsizedText(String text, float x, float y, float width)
	{
		int i;
		float w = 0;
		
		if (text == null || text.length() <= 0)
			return;
		
		// Widths are measured with the ellipsis prepended
		String measured = ELLIPSIS + text;
		
		int textLength = measured.length();
		float[] textWidth = new float[textLength];
		textPaint.getTextWidths(measured, textWidth);
		
		// Adds up widths until the total reaches width. i ends as the index in measured (ellipsis
		// included) where that happens, or textLength if everything fits.
		for (i = 0; i < textLength; i++)
		{
			w += textWidth[i];
			if (w >= width)
				break;
		}
		
		// The limit was never reached, so the original text is drawn without an ellipsis.
		if (i >= textLength)
		{
			canvas.drawText(text, x, y, textPaint);
			return;
		}
		
		// If i - 1 is 0 or less, nothing is drawn. Below 4, text longer than 6 characters becomes
		// just the ellipsis, and shorter text is drawn whole. Otherwise the first i - 5 characters
		// are kept, so crossing at i = 10 draws text.substring(0, 5) plus three dots.
		if (i - 1 > 0)
		{
			if (i - 1 < 4)
			{
				if (text.length() > 6)
					text = "...";
			}
			else
				text = text.substring(0, i - 1 - 4) + "...";
			
			canvas.drawText(text, x, y, textPaint);
		}
	}
	
	protected boolean isWhitespace(char c)
	{
		// Only space and tab count here; drawWrappedText checks for newline separately.
		return c == ' ' || c == '\t';
	}
	
	/**
	 * Draws <code>text</code> wrapped into <code>rect</code>.
	 * Alignment 1 centres each line, 2 aligns it right, anything else left.
	 */
	public void drawWrappedText(String text, Rect rect, int alignment)
	{
		float y;
		float lineWidth;
		float maxWidth;
		
		if (text == null)
			return;

		int length = text.length();
		if (length <= 0)
			return;

		// Advance widths are measured once, and the line breaker below adds them up instead of
		// measuring substrings again.
		float textWidth[] = new float[length];
		textPaint.getTextWidths(text, textWidth);
		
		maxWidth = rect.width();
		
		float lineHeight = textPaint.getFontSpacing();
		// Ascent is negative, so the first baseline sits one ascent below rect.top and the first
		// line's glyphs start at the top edge. Each later line moves down by the font spacing.
		y = rect.top - textPaint.getFontMetrics().ascent;
		
		// Drawing is clipped to rect and restored at the end, so overflowing lines are cut off
		// rather than spilling outside.
		int flags = canvas.save();
		canvas.clipRect(rect, Region.Op.INTERSECT);
		
		Rect selectTextRect = new Rect();

		int pos = 0, start = 0, end = 0;
		// width up to the last whitespace seen
		float beginWidth = 0;
		lineWidth = 0;
		// Greedy line breaking. Each pass scans from pos, adding widths into lineWidth, and stops
		// at the end of the text, at a newline, or when the total first exceeds maxWidth.
		// start..end is the line then drawn.
		while (pos < length)
		{
			int i = pos;
			float runWidth;
			
			for (;;)
			{
				if (i >= length)
				{
					runWidth = lineWidth;
					lineWidth = beginWidth;
					break;
				}
				
				// Remembers the last whitespace as a break candidate, together with the line width
				// before it, so an overflow can fall back to it.
				if (isWhitespace(text.charAt(i)))
				{
					beginWidth = lineWidth;
					end = i;
				}
				
				if (text.charAt(i) == '\n')
				{ 
					end = i;
					i++; 
					runWidth = lineWidth;
					break;
				}
				
				lineWidth += textWidth[i];  
				
				if (!(lineWidth > maxWidth))
				{
					i++;
					continue;
				}
				
				// Line overflows: fall back to the width at the last whitespace
				if (end < start || !isWhitespace(text.charAt(end)))
				{
					// no whitespace on this line: break before the character that did not fit
					beginWidth = (i == pos) ? lineWidth : lineWidth - textWidth[i];
					end = (i == pos) ? i + 1 : i;
				}
				// A first character wider than maxWidth is still taken, so every pass advances and
				// the loop cannot stall.
				if (i == pos)
					i++;
				runWidth = lineWidth;
				lineWidth = beginWidth;
				break;
			}
			
			if (i >= length)
			{
				lineWidth = runWidth;
				end = length;
			}

			if (end <= 0)
			{
				canvas.drawText(text, rect.left, rect.top, textPaint); 
				pos = i;
				beginWidth = lineWidth;
				lineWidth = runWidth;
				continue;
			}
			
			float x;
			
			// lineWidth now holds the chosen line's width. With maxWidth 100 and lineWidth 60,
			// centring gives x = left + 20 and right alignment gives left + 40.
			switch (alignment)
			{
			case 1:
				x = rect.left + (maxWidth - lineWidth) / 2;
				break;
			case 2:
				x = rect.left + (maxWidth - lineWidth);
				break;
			default:
				x = rect.left;
				break;
			}
			
			String str = text.substring(start, end);
			
			// The box is the text's ink bounds moved to the baseline and padded on every side by a
			// quarter of its height. It is filled with the pen color before the text is drawn, so
			// the text sits on top.
			textPaint.getTextBounds(text, start, end, selectTextRect);
			float p = selectTextRect.height() / 4.0f;
			selectTextRect.left += x - p;
			selectTextRect.top += y - p;
			selectTextRect.right += x + p;
			selectTextRect.bottom += y + p;
			canvas.drawRect(selectTextRect, paint);
			
			canvas.drawText(str, x, y, textPaint);
			y += lineHeight;
			
			if (end >= length)
				break;

			// Advance start
			beginWidth = lineWidth;
			lineWidth = 0;
			// The break character (space, tab or newline) is not drawn at the start of the next
			// line; a line broken inside a word goes on at the character that did not fit.
			pos = start = (isWhitespace(text.charAt(end)) || text.charAt(end) == '\n') ? end + 1 : end;
		}

		canvas.restoreToCount(flags);
	}
	
	public void drawBorder(Rect rc, int color)
	{
		paint.setColor(color);

		canvas.drawLine(rc.left, rc.top, rc.right, rc.top, paint);
		canvas.drawLine(rc.left, rc.top, rc.left, rc.bottom, paint);
		canvas.drawLine(rc.left, rc.bottom, rc.right, rc.bottom, paint);
		canvas.drawLine(rc.right, rc.top, rc.right, rc.bottom, paint);
	}
	
	public void drawRotatedText(String text, float x, float y)
	{
		if (text != null && text.length() > 0)
		{
			y += getLineSpacing() / 2;
			canvas.save();
			canvas.rotate(-45.0f);
			// The canvas is turned -45 degrees about the origin, so the point is rotated back by
			// 45 degrees (0.70710677 is cos 45 and sin 45). The text then starts at device (x, y)
			// lowered by half a line.
			canvas.drawText(text, (x - y) * 0.70710677f, (y + x) * 0.70710677f, textPaint);
			canvas.restore();
		}
	}
	
	public void drawVerticalText(String text, float x, float y)
	{
		if (text != null && text.length() > 0)
		{
			canvas.save();
			// Rotating about the anchor itself makes the text start at (x, y) and run upward.
			canvas.rotate(-90.0f, x, y);
			canvas.drawText(text, x, y, textPaint);
			canvas.restore();
		}
	}

	/* Use to set line color */
	public void setPenColor(int color)
	{
		paint.setColor(color);
	}
	
	/* Use to set text color */
	public void setTextColor(int color)
	{
		textPaint.setColor(color);
	}
	
	public float measureTextWidth(String text)
	{
		int length = text.length();
		if (length <= 0)
			return 0;
		
		Rect selectTextRect = new Rect();
		// Ink bounds are measured, not the advance width, so trailing spaces and side bearings are
		// not counted. Empty text returns 0 before this point.
		textPaint.getTextBounds(text, 0, length, selectTextRect);
		return selectTextRect.width();
	}
	
	public void setTextSize(float size)
	{
		textPaint.setTextSize(size);
	}
	
	public void restoreToCount(int saveCount)
	{
		canvas.restoreToCount(saveCount);
	}
	
	public int save()
	{
		return canvas.save();
	}

	/**
	 * Forwards each PathSink call to an android.graphics.Path, which fillPath reads directly.
	 */
	public static class PathBuilder implements PathSink
	{
		protected Path path;
		
		public PathBuilder()
		{
			path = new Path();
		}
		
		@Override
		public void arcTo(RectF oval, float startAngle, float sweepAngle)
		{
			path.arcTo(oval, startAngle, sweepAngle);
		}

		@Override
		public void lineTo(float x, float y)
		{
			path.lineTo(x, y);
		}

		@Override
		public void moveTo(float x, float y)
		{
			path.moveTo(x, y);
		}

		@Override
		public void reset()
		{
			path.reset();
		}

		@Override
		public void rLineTo(float x1, float y1)
		{
			path.rLineTo(x1, y1);
		}
	}
	
	public PathSink createPathBuilder()
	{
		return new PathBuilder();
	}
	
	public void setBoldTypeface()
	{
		Typeface tf = Typeface.create("Verdana", Typeface.BOLD);
		textPaint.setTypeface(tf);
	}

	public void setNormalTypeface()
	{
		Typeface tf = Typeface.create("Verdana", Typeface.NORMAL);
		textPaint.setTypeface(tf);
	}

	protected static final String ELLIPSIS = "...";

	public float getLineSpacing()
	{
		// Font spacing is the recommended distance between baselines; drawRotatedText moves its
		// anchor down by half of it.
		return textPaint.getFontSpacing(); 
	}
	
	public float getAscent() 
	{
		return textPaint.getFontMetrics().ascent; 
	}
	
	public float getDescent() 
	{
		return textPaint.getFontMetrics().descent; 
	}
}
