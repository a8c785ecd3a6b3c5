/*
 * Lays out and paints a boxed panel made of a title band, a ChartAxis held in scrollBar, an
 * optional label under the axis, an optional rotated label to its left, and a side or bottom strip
 * that the axis also draws into. layout derives every sub-rectangle from bounds, so it must run
 * before draw. moveBy and refreshLayout then keep that geometry current. Drawing has two twin
 * paths, one for an Android Canvas through CanvasPainter and one for a PdfCanvas, and both follow
 * the same order under a clip that is saved and restored.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import com.fenlerel.office.excel.pdf.PdfCanvas;

public class SheetHeader {

	/**
	 * The axis is first laid out with the still-empty bounds. A real size only arrives with the
	 * first layout call.
	 */
	public SheetHeader( boolean compact ) {
		this.compact		=	compact;
		scrollBar			=	new ChartAxis( this.compact );
		scrollBar.layout( bounds, bounds );
		topLabel			=	null;
		bottomLabel			=	null;
	};
		
	/**
	 * Uses integer division, so a height of 120 gives 120/6 + 2 = 22.
	 */
	protected float  getHeaderHeight() {
		return bounds.height() / 6 + 2;
	};

	/**
	 * Returns 0 when there is no top label. Otherwise the size is 1/25 of the height (1/35 when
	 * compact), or of the width when the panel is taller than wide. For a 500×250 non-compact
	 * panel that gives 10.
	 */
	protected float  getTopTextSize() {
		float topSize = 0;
		if( topLabel != null )
		{
			topSize = bounds.height() / 25.0f;
			if( compact )
			{
				topSize = bounds.height() / 35.0f;
				if( bounds.width() < bounds.height() )
				{
					topSize = bounds.width() / 35.0f;
				}
			}
			else
			{
				if( bounds.width() < bounds.height() )
				{
					topSize = bounds.width() / 25.0f;
				}
			}
		}
		return topSize;
	};
	
	protected float  getBottomTextSize() {
		float leftSize = 0;
		if( bottomLabel != null )
		{
			leftSize = bounds.height() / 25.0f;
			if( compact )
			{
				leftSize = bounds.height() / 35.0f;
				if( bounds.width() < bounds.height() )
				{
					leftSize = bounds.width() / 35.0f;
				}
			}
			else
			{
				if( bounds.width() < bounds.height() )
				{
					leftSize = bounds.width() / 25.0f;
				}
			}
		}
		return leftSize;
	};
	
	/**
	 * Only a portrait or square panel with the separator enabled reserves a sixth of its height.
	 * Every other case reserves 1 pixel.
	 */
	protected float	getSeparatorHeight() {
		return showSeparator ? (bounds.width() <= bounds.height() ? bounds.height() / 6.0f : 1) : 1;
	};
	
	/**
	 * Adding float sizes to int Rect fields through += truncates them to whole pixels.
	 */
	public void layout( Rect boundsIn ) {
		layoutDirty	= false;
		bounds.set( boundsIn );
		Rect rc = new Rect( bounds );
		rc.top		+=	getHeaderHeight();
		rc.bottom	-=  getSeparatorHeight();
				
		// In landscape, the right third is given up to the side strip that drawScrollBar fills.
		// Landscape also switches the axis to compact mode.
		if( bounds.width() > bounds.height() ){
			if( showSeparator ) {
				rc.right -= bounds.width() / 3;
			}
			scrollBar.compact	=	true;
		} else {
			scrollBar.compact	=	false;
		}
			
		float topSize = getTopTextSize();
		float bottomSize = getBottomTextSize();
		// The rotated bottom label sits to the left of the axis and the top label sits under it,
		// so their text sizes are cut from those edges.
		rc.left += bottomSize;
		rc.bottom -= topSize;
		// do second pass here
		Rect s = new Rect( rc );
		scrollBar.layout( rc, s );		
		scrollBar.computeScale();
		// Only one retry is made. If the labels still overflow after one label spacing is removed,
		// the second layout is kept anyway, and layoutDirty records that the retry happened.
		if( scrollBar.labelsOverflow( rc ) ) {	// iterate once
			s.bottom -= scrollBar.getLabelSpacing( rc ); // skip a label
			layoutDirty	= true;
			scrollBar.layout( rc, s );
			scrollBar.computeScale();
		}
	}
	
	/**
	 * x and y are an absolute target for the top-left corner, not a delta. The axis is shifted by
	 * the same difference so it stays aligned.
	 */
	public void moveBy( int x, int y ) {
		int dx = x - bounds.left;
		int dy = y - bounds.top;
		bounds.offset( dx, dy );
		scrollBar.offsetBounds( dx, dy );
	};

	/**
	 * Unlike the labels, an empty string is kept as a title, and only null clears it.
	 */
	public void setTitle( String text ) {
		title = null;
		if( text != null )
		{
			title = text;
		}
	}

	/**
	 * An empty or null text clears the label, which also makes its text size 0 in the next layout.
	 */
	public void setTopLabel( String text ) {
		topLabel = null;
		if( text != null && text.length() > 0 )
		{
			topLabel = text;
		}
	}
	
	public void setBottomLabel( String text ) {
		bottomLabel = null;
		if( text != null && text.length() > 0 )
		{
			bottomLabel = text;
		}
	}
	
	/**
	 * Lays out again only when the axis's current overflow state no longer matches the state the
	 * last layout ended with.
	 */
	public void refreshLayout() {
		if( layoutDirty != scrollBar.labelsOverflow(scrollBar.bounds) )
		{
			layout( bounds );
		}
	}
		
	public void draw( Canvas canvas, boolean clearCanvas ){
		int count = canvas.save();		
		// The clip is one pixel larger on the right and bottom so that drawBox's lines along
		// bounds.right and bounds.bottom are not cut off.
		clipBounds.set( bounds );
		clipBounds.bottom += 1;
		clipBounds.right += 1;
		// REPLACE ignores any clip the caller already set, while INTERSECT keeps drawing inside
		// it.
		if( clearCanvas ) {
			canvas.clipRect( clipBounds, Region.Op.REPLACE );
		} else {
			canvas.clipRect( clipBounds, Region.Op.INTERSECT );
		}
		CanvasPainter painter = new CanvasPainter( canvas );
		// background		
		drawBackground( painter );
		painter.drawBox( bounds, 0x92000000 );
		// title
		drawTitle( painter );
		
		scrollBar.draw( canvas, clearCanvas );
		
		drawTopLabel( painter );
		drawBottomLabel( painter );
		drawScrollBar( painter );
		canvas.restoreToCount( count );
	};	

	/**
	 * Mirrors the Canvas version step for step, but draws directly on the PdfCanvas and ends with
	 * drawScrollBarTo.
	 */
	public void draw( PdfCanvas canvas, boolean clearCanvas ){
		int count = canvas.save();		
		clipBounds.set( bounds );
		clipBounds.bottom += 1;
		clipBounds.right += 1;
		if( clearCanvas ) {
			canvas.clipRect( clipBounds, Region.Op.REPLACE );
		} else {
			canvas.clipRect( clipBounds, Region.Op.INTERSECT );
		}
		// background		
		drawBackground( canvas );
		canvas.drawBox( bounds, 0x92000000 );
		// title
		drawTitle( canvas );
		
		scrollBar.draw( canvas, clearCanvas );
		
		drawTopLabel( canvas );
		drawBottomLabel( canvas );
		drawScrollBarTo( canvas );
		canvas.restoreToCount( count );
	};	
	
	public void drawBackground( CanvasPainter painter ){		
		painter.fillRect( bounds, backgroundColor );
	};
	
	/**
	 * Draws the title centred inside the header band, with text size taken from that band's
	 * height.
	 */
	public void drawTitle( CanvasPainter painter ){
		if( title != null ) {
			// Because the Rect starts at zero, the += lines act as plain assignments. The band
			// then runs from bounds.top + 2 to bounds.top + header height. With a header of 22,
			// the band is 20 high and a non-compact landscape title gets size 20 × 3/8 = 7.5.
			Rect rc = new Rect();
			rc.left		+=	bounds.left + 2;
			rc.right	=	bounds.right - 4;
			rc.top		+=	bounds.top + 2;
			rc.bottom	=	rc.top - 2;			
			rc.bottom	+=	getHeaderHeight();
			painter.setBoldFont();
			if( compact ) {
				if( bounds.width() > bounds.height() ) {
					painter.setTextSize( rc.height() / 3.5f );
				} else {
					painter.setTextSize( rc.height() / 5.0f );
				}
			} else {
				if( bounds.width() > bounds.height() ) {
					painter.setTextSize( rc.height() * 3 / 8.0f );
				} else {
					painter.setTextSize( rc.height() / 4.0f );
				}
			}
			rc.top		+=	rc.height() / 7;						
			painter.setPaintColor( borderColor );					
			painter.setTextColor( titleColor );
			painter.drawWrappedTextBoxed( title, rc, 1 /* center */ );
		}
	};
	
	public void drawTopLabel( CanvasPainter painter ){
		if( topLabel != null && scrollBar != null ) {
			float topSize = getTopTextSize();
			painter.setBoldFont();
			painter.setTextSize( topSize );
			painter.setTextColor( textColor );
			float descent = painter.getDescent();			
			float width = painter.measureText( topLabel );
			float rc = ( scrollBar.getBounds().width() - width ) / 2.0f;
			float	x = scrollBar.getBounds().left + rc;
			// Subtracting the descent lifts the baseline so the whole line fits in the band of
			// height topSize under the axis.
			float	y = scrollBar.getBounds().bottom + topSize - descent;
			painter.drawText( topLabel, x, y );
			
		}
	};
	
	public void drawBottomLabel( CanvasPainter painter ){
		if( bottomLabel != null && scrollBar != null ) {
			float leftSize = getBottomTextSize();
			painter.setBoldFont();
			painter.setTextSize( leftSize );
			painter.setTextColor( textColor );
			float descent = painter.getDescent();
			float width = painter.measureText( bottomLabel );
			// The rotated text reads upward from y, so starting it half the spare height above the
			// axis bottom centres it vertically beside the axis.
			float rc = ( scrollBar.getBounds().height() - width ) / 2.0f;
			float	x = scrollBar.getBounds().left - descent + 1;
			float	y = scrollBar.getBounds().bottom - rc;
			painter.drawTextRotated90( bottomLabel, x, y );
			
		}
	};
	
	public void drawScrollBar( CanvasPainter painter ){
		if( scrollBar != null )
		{
			Rect rc = new Rect();
			// In landscape, the strip is the right third that layout removed, starting below the
			// header. In portrait, it is the separator band along the bottom.
			if( bounds.width() > bounds.height() ){ // we have right side
				rc.left = scrollBar.getBounds().right + 2 + (int) getBottomTextSize();
				rc.right = bounds.right - 2;
				rc.top	  = (int) (bounds.top + getHeaderHeight());
				rc.bottom = bounds.bottom - 2;
			} else {
				rc.left   = bounds.left + 2;
				rc.right  = bounds.right - 4;
				rc.top    = (int) (bounds.bottom - getSeparatorHeight());
				rc.bottom = bounds.bottom - 2;
			}
			scrollBar.draw( painter.canvas, rc, 1 );
		}
	};

	public void drawScrollBarTo( PdfCanvas pdfCanvas ){
		if( scrollBar != null )
		{
			Rect rc = new Rect();
			if( bounds.width() > bounds.height() ){ // we have right side
				rc.left = scrollBar.getBounds().right + 2 + (int) getBottomTextSize();
				rc.right = bounds.right - 2;
				rc.top	  = (int) (bounds.top + getHeaderHeight());
				rc.bottom = bounds.bottom - 2;
			} else {
				rc.left   = bounds.left + 2;
				rc.right  = bounds.right - 4;
				rc.top    = (int) (bounds.bottom - getSeparatorHeight());
				rc.bottom = bounds.bottom - 2;
			}
			scrollBar.draw( pdfCanvas, rc, 1 );
		}
	};
	
	/**
	 * Returns 0 when there is no axis.
	 */
	public int getMaxScrollX() {
		return scrollBar == null ? 0 : scrollBar.getMaxScrollX();
	}

	public int getMaxScrollY() {
		return scrollBar == null ? 0 : scrollBar.getMaxScrollY();
	}

	public void setScrollX( int pos ) {
		if( scrollBar != null ) {
			scrollBar.setScrollOffset( pos );
		}
	};
	
	public void setScrollY( int pos ) {
		if( scrollBar != null ) {
			scrollBar.setScrollY( pos );
		}
	};
	
	/**
	 * Set only by layout and shifted by moveBy. Every size and position above is computed from it.
	 */
	protected Rect bounds = new Rect(0,0,0,0);
	protected ChartAxis scrollBar;
	protected Rect clipBounds = new Rect();
	protected String title = null;
	protected String topLabel;
	protected String bottomLabel;	
	/**
	 * Records whether the last layout needed the overflow retry, and is compared in refreshLayout.
	 */
	protected boolean layoutDirty = false;
	protected boolean compact = false;
	protected int borderColor	=	0xFFFFFFFF;
	protected int backgroundColor = 0xFFFFFFFF;
	protected int textColor = 0xFF000000;
	protected int titleColor = 0xFF000000;
	protected boolean showSeparator = true;
};
