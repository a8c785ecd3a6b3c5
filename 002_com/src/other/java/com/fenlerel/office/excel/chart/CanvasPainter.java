/*
 * Wraps an Android Canvas with one Paint for fills, lines and boxes and one TextPaint for all
 * text. Colours, typeface and size set through the setters persist until changed, so callers set
 * them before each draw call. PathSink hides android.graphics.Path behind a small interface, and
 * PathBuffer is the implementation it hands out. Most of the work is in the text routines: word
 * wrapping inside a rectangle, wrapping with a filled box behind each line, rotated text, and
 * truncation with trailing dots.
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

public class CanvasPainter {

	/**
	 * Forwards each PathSink call unchanged to its own Path. fillPath later reads that Path
	 * directly.
	 */
	public static class PathBuffer implements PathSink {
		
		protected Path path = new Path();
		
		@Override
		public void moveTo(float x, float y) {
			path.moveTo( x, y );
		}
		
		@Override
		public void lineTo(float x, float y) {
			path.lineTo( x, y);
		}

		@Override
		public void reset() {
			path.reset();
		}

		@Override
		public void arcTo(RectF rect, float startf, float sweepf) {
			path.arcTo( rect, startf, sweepf);
		}

		@Override
		public void rLineTo(float x, float y) {
			path.rLineTo( x, y);
		}
		
	};
	
	public static interface PathSink {
		public void moveTo( float x, float y );
		public void lineTo( float x, float y );
		public void reset();
		public void arcTo(RectF oval, float startAngle, float sweepAngle);
		public void rLineTo( float dx, float dy);
	};
	
	public CanvasPainter( Canvas canvas ) {
		this.canvas		=	canvas;
		paint			=	new Paint( Paint.ANTI_ALIAS_FLAG );
		textPaint		=	new TextPaint( Paint.ANTI_ALIAS_FLAG );
	};
	
	public void fillRect( Rect rc, int /*Color*/ color ) {
		paint.setColor( color );
		canvas.drawRect( rc, paint );
	};	
	
	public PathSink createPathSink(){
		return new PathBuffer();
	};
	
	/**
	 * The sink is cast to PathBuffer, so only sinks obtained from createPathSink can be filled.
	 * The previous paint style is restored so later drawBox or boxed-text calls are not affected.
	 */
	public void fillPath( PathSink sink, int /*Color*/ color ) {
		paint.setColor( color );
		Paint.Style style = paint.getStyle();
		paint.setStyle( Paint.Style.FILL );
		canvas.drawPath( ((PathBuffer)sink).path, paint );
		paint.setStyle( style );
	};

	
	/**
	 * Draws the four edges as separate lines in the current paint, so the outline is not filled.
	 */
	public void drawBox( Rect rc, int /*Color*/ color ) {
		paint.setColor( color );
		canvas.drawLine( rc.left, rc.top, rc.right, rc.top, paint );
		canvas.drawLine( rc.left, rc.top, rc.left, rc.bottom, paint );
		canvas.drawLine( rc.left, rc.bottom, rc.right, rc.bottom, paint );
		canvas.drawLine( rc.right, rc.top, rc.right, rc.bottom, paint );
	};

	public void setPaintColor( int /*Color*/ color ) {
		paint.setColor( color );
	};

	public void setTextColor( int /*Color*/ color ) {
		textPaint.setColor( color );
	};

	public int save () {
		return canvas.save();
	};
		
	public void restoreToCount(int count) {
		canvas.restoreToCount( count );
	};
	
	public void setBoldFont() {
		Typeface tf = Typeface.create( "Verdana", Typeface.BOLD );
		textPaint.setTypeface(tf);
	};
	
	public void setNormalFont() {
		Typeface tf = Typeface.create( "Verdana", Typeface.NORMAL );
		textPaint.setTypeface( tf );
	};
	
	/**
	 * Only space (32) and tab (9) count as break points. A newline is handled separately by the
	 * wrapping loops.
	 */
	protected boolean isSpace( char c ) {
		return c == 32    ||     c == 9;
	};
	
	public void setTextSize( float sz ) {
		textPaint.setTextSize( sz );
	};
	
	public float getFontSpacing() {
		return textPaint.getFontSpacing();
	};
	
	public float getAscent() {
		return textPaint.getFontMetrics().ascent;
	};
	
	public float getDescent() {
		return textPaint.getFontMetrics().descent;
	};
	
	public void drawLine2( float x1, float y1, float x2, float y2 ) {
		canvas.drawLine( x1, y1, x2, y2, paint );
	};
	
	/**
	 * Uses getTextBounds, so the width is the inked extent of the glyphs rather than their advance
	 * width. An empty string gives 0.
	 */
	public float measureText( String txt ){
		float	width				=	0;
		int		txtLen				=	txt.length();
		
		if( txtLen > 0 ) {
			// Get the text bounds
			Rect bounds = new Rect();
			textPaint.getTextBounds(txt, 0, txtLen, bounds);
			width = bounds.width();
		}
		return width;
	};
		
	public void drawText( String txt, float x, float y ){
		if( txt != null)
		{
			int	txtLen		=	txt.length();
			if( txtLen > 0) {
				canvas.drawText( txt, x, y, textPaint );
			}
		};				
	};
	
	/**
	 * After rotating the canvas by −45° about the origin, the target point is rotated by +45° so
	 * the text starts at (x, y) on screen. For example, x = 100, y = 0 and a font spacing of 20
	 * give y = 10 and draw at about (63.6, 77.8).
	 */
	public void drawTextRotated45( String txt, float x, float y ){
		float	sqrt2d2	= 0.70710677f;
		if( txt != null)
		{
			int	txtLen		=	txt.length();
			if( txtLen > 0)
			{
				float	dx = getFontSpacing() / 2;
				y += dx;
				canvas.save();
				canvas.rotate( -45 );
				// position expressed in the rotated coordinate system
				canvas.drawText( txt,
						// x' = x-y;
						(x-y)*sqrt2d2,
						// y` = x+y;
						(y+x)*sqrt2d2,
						textPaint );
				canvas.restore();
			}
		}
	};

	/**
	 * Rotates about (x, y) itself, so the text starts at that point and runs upward.
	 */
	public void drawTextRotated90( String txt, float x, float y ){
		if( txt != null)
		{
			int	txtLen		=	txt.length();
			if( txtLen > 0)
			{
				canvas.save();
				canvas.rotate( -90, x, y);
				canvas.drawText( txt, x, y, textPaint );
				canvas.restore();
			}
		}
	};
	
	/**
	 * Splits the text into lines at spaces, tabs and newlines so that each line fits rc's width,
	 * then draws each line with the given alignment (0 left, 1 centre, 2 right; other values act
	 * as left) under a clip to rc.
	 */
	public void drawWrappedText( String txt, Rect rc, int horizontalAlign ){
		if( txt != null)
		{
			int	txtLen		=	txt.length();
			if( txtLen > 0)
			{
				// break into lines first
				// get widths for all characters
				float[]	widths = new float[txtLen];
				textPaint.getTextWidths(txt, widths);
				float	lineWidth			=	0;
				int 	canvasState			=	0;
				int 	lineStartChar		=	0;
				int		lastBreakChar		=	0;
				float	prevLineWidth		=	0;
				float	clientWidth			=	rc.width();
				float	y					=	rc.top;
				int		i;
				float	lineSpacing			=	textPaint.getFontSpacing();
				Paint.FontMetrics metrics	=	textPaint.getFontMetrics();
				// Ascent is negative, so the first baseline sits one ascent-plus-descent height
				// below rc.top.
				y += -metrics.ascent - metrics.descent;
				canvasState = canvas.save();
				canvas.clipRect( rc, Region.Op.INTERSECT );
				while( true ) {
					// scan line breaking it at break chars
					for( i = lineStartChar; i < txtLen; i++ ) {
						// prevLineWidth keeps the width up to the last space so that an
						// overflowing line can be aligned by its width up to that break.
						if( isSpace( txt.charAt( i ) ) ) { // tab/space
							lastBreakChar	=	i;
							prevLineWidth	=	lineWidth;
						}
						if( txt.charAt(i) == '\n' ) {
							lastBreakChar	=	i;
							break;
						}
						
						lineWidth += widths[i];	
						// For "ab cd" with 10-unit characters and a width of 35, the overflow
						// happens at 'c'. The line is "ab" with width 20, centred at left + 7.5,
						// and the next line starts at 'c'.
						if( lineWidth > clientWidth ) {
							// width up to the last break char
							lineWidth = prevLineWidth;
							break;
						}
					} // for
					
					// Reaching the end makes the rest of the text one line ending at txtLen.
					if( i >= txtLen ) {
						i				=	txtLen;
						lastBreakChar	=	i;
					}
					// A break at index 0, or no break since the line start, counts as no break.
					// The rest of the text is then drawn as one unwrapped line and the loop ends.
					if( lastBreakChar > 0 && lastBreakChar >= lineStartChar ) {
						float startX;
						switch (horizontalAlign) {
							default:
							case 0:/* left */
								startX = rc.left;
								break;
							case 1:/* center */
								startX = rc.left
										+ (clientWidth - lineWidth) / 2.0f;
								break;
							case 2:/* right */
								startX = rc.left + (clientWidth - lineWidth);
								break;
						}
						String l = txt.substring( lineStartChar, lastBreakChar );
						canvas.drawText( l, startX, y, textPaint );
						y += lineSpacing;
						lineStartChar	=	lastBreakChar+1;
					} else { // just text
						// may overlap borders
						canvas.drawText( txt.substring( lineStartChar ), rc.left, y, textPaint );
						break;
					}
					if( lineStartChar >= txtLen ) { // done
						break;
					}
					prevLineWidth = lineWidth;
					lineWidth = 0;
				}
				canvas.restoreToCount(canvasState);
			}
		}
	};	

	/**
	 * Wraps like drawWrappedText, but the first baseline is only one ascent below rc.top. Each
	 * line is drawn over a rectangle filled with the current paint colour.
	 */
	public void drawWrappedTextBoxed( String txt, Rect rc, int horizontalAlign ){
		if( txt != null)
		{
			int	txtLen		=	txt.length();
			if( txtLen > 0)
			{
				// break into lines first
				// get widths for all characters
				float[]	widths = new float[txtLen];
				textPaint.getTextWidths(txt, widths);
				float	lineWidth			=	0;
				int 	canvasState			=	0;
				int		scanStart			=	0;
				int 	lineStartChar		=	0;
				int		lastBreakChar		=	0;
				float	prevLineWidth		=	0;
				float	clientWidth			=	rc.width();
				float	lineSpacing			=	textPaint.getFontSpacing();
				float	y					=	rc.top;
				int		i;
				Paint.FontMetrics metrics	=	textPaint.getFontMetrics();
				y += -metrics.ascent;
				canvasState = canvas.save();
				canvas.clipRect( rc, Region.Op.INTERSECT );
				Rect	bounds = new Rect();
				float	startX	=	0;
				while( scanStart < txtLen ) {
					float	fullWidth;	// width including the last scanned character
					// scan line breaking it at break chars
					for( i = scanStart; ; i++ ) {
						if( i >= txtLen ) {
							fullWidth	=	lineWidth;
							break;
						}
						if( isSpace( txt.charAt( i  ) ) )  { // tab/space
							prevLineWidth	=	lineWidth;
							lastBreakChar	=	i;
						}
						if( txt.charAt( i ) == '\n' ) {
							lastBreakChar	=	i;
							i++;
							fullWidth		=	lineWidth;
							break;
						}
						
						lineWidth += widths[i];	
						if( lineWidth > clientWidth )
						{
							// When the very first character of a scan already overflows, it is
							// still consumed, so the next scan starts further on.
							if( i == scanStart ) {
								i++;
							}
							fullWidth		=	lineWidth;
							lineWidth		=	prevLineWidth;
							break;
						}
					} // for
					
					if( i >= txtLen ) {
						lineWidth		=	fullWidth;
						lastBreakChar	=	txtLen;
					}
					// With no usable break, the full text is drawn once at rc.top only for the
					// first line. Scanning then continues from where it stopped, with the width
					// carried over.
					if( lastBreakChar <= 0 || lastBreakChar < lineStartChar ) { // just text
						// may overlap borders
						if( lineStartChar == 0 ) {
							canvas.drawText( txt, rc.left, rc.top, textPaint );
						}
						scanStart		=	i;
						prevLineWidth	=	lineWidth;
						lineWidth		=	fullWidth;
						continue;
					}
					switch( horizontalAlign ) {
						default:				
						case 0:/* left */
							startX = rc.left;
							break;
						case 1:/* center */
							startX	=	rc.left + (clientWidth - lineWidth)/2.0f;
							break;
						case 2:/* right */
							startX	=	rc.left + (clientWidth - lineWidth);
							break;
					}
					String l = txt.substring( lineStartChar, lastBreakChar );
					textPaint.getTextBounds( txt, lineStartChar, lastBreakChar, bounds);
					// getTextBounds gives bounds relative to the baseline origin. They are padded
					// by a quarter of their height and moved to (startX, y). A 12-pixel-high line
					// gets a 3-pixel margin.
					float	border	=	bounds.height() / 4.0f;
					bounds.left += startX - border;
					bounds.top += y - border;
					bounds.right += startX + border;
					bounds.bottom += y + border;
					// The box is drawn before the text so the text stays on top.
					canvas.drawRect( bounds, paint );
					canvas.drawText( l, startX, y, textPaint );
					y += lineSpacing;
					if( lastBreakChar >= txtLen ) { // done
						break;
					}
					prevLineWidth = lineWidth;
					lineWidth = 0;
					scanStart = lineStartChar = lastBreakChar + 1;
				}
				canvas.restoreToCount(canvasState);
			}
		}
	};
	
	
	/**
	 * Measures the text with "..." in front, so the dots' width is counted before any characters
	 * are kept.
	 */
	public void drawTruncatedText( String txt, float x, float y, float available ){
		if( txt != null && txt.length() > 0 )
		{

			final String dummyDots = "...";

			String dotted = dummyDots + txt;
			// Get the text widths
			int	txtLen		=	dotted.length();
			int i;
			float[]	widths = new float[txtLen];
			textPaint.getTextWidths(dotted, widths);
			float textSize = 0;
			for( i = 0; i < txtLen; i++ ){
				textSize += widths[i];
				if( textSize >= available ) {
					break;
				}
			}
			// If the whole dotted string stays under the available width, the original text is
			// drawn unchanged, without dots.
			if( i >= txtLen ) {
				canvas.drawText(txt, x, y, textPaint);
			}
			else {
				// i is the first character of the dotted string that reaches the limit. For i =
				// 10, txtLen becomes 9, then 5, so the first 5 characters plus "..." are drawn.
				// For a result below 4, only "..." is drawn, and only when the text is longer than
				// 6 characters; otherwise the full text is drawn. A result of 0 or less draws
				// nothing.
				txtLen = i-1;
				if( txtLen > 0 ){
					if( txtLen < 4 )
					{
						if( txt.length() > 6 ) {
							txt = dummyDots;
						}
					} else {
						txtLen -= 4;
						txt = txt.substring( 0, txtLen ) + dummyDots;
					}
					canvas.drawText( txt, x, y, textPaint );
				}
			}
		}
	};
	
	public Canvas		canvas;
	/**
	 * Used for fills, lines and the boxes behind boxed text, and its colour comes from
	 * setPaintColor. All text goes through textPaint instead.
	 */
	public Paint		paint;
	public TextPaint	textPaint;
};
