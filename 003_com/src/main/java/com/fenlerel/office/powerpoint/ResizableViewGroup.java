/*
 * Shows a single content view inside a movable, resizable selection frame with drawn handles, a
 * left icon, an optional top icon and a cursor overlay. setup must run first, since it allocates
 * all geometry and stores the content view. onInterceptTouchEvent classifies the touch into
 * hitMode bit flags and starts tracking on ACTION_DOWN. Each ACTION_MOVE rebuilds tempFrame from
 * startFrame plus the finger delta, clamps it to limitBounds and minSize, and applies it through
 * updateFrame, which recomputes every derived rectangle and requests a new layout. On release,
 * icon clicks or onFrameAdjust are dispatched. onMeasure and onLayout then size and place the
 * content exactly at frame.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.fenlerel.office.AppResources;

public class ResizableViewGroup extends ViewGroup {
	/**
	 * Hit modes are bit flags. The side bits 1, 2, 4 and 8 combine with each other for corners or
	 * with MODE_EDGE_CENTER for edge midpoints, and the other constants use separate bits, so
	 * every combination stays a distinct switch case.
	 */
	protected final static int MODE_ACTION 	= 512;
	
	protected final static int MODE_RESIZE_TOP = 1;
	protected final static int MODE_RESIZE_BOTTOM = 2;
	protected final static int MODE_RESIZE_RIGHT = 8;
	protected final static int MODE_RESIZE_LEFT = 4;
	
	/**
	 * For example, TOP_LEFT is 1 | 4 = 5 and BOTTOM_RIGHT is 2 | 8 = 10.
	 */
	protected final static int MODE_RESIZE_TOP_LEFT 	= MODE_RESIZE_TOP | MODE_RESIZE_LEFT;
	protected final static int MODE_RESIZE_TOP_RIGHT 	= MODE_RESIZE_TOP | MODE_RESIZE_RIGHT;
	protected final static int MODE_RESIZE_BOTTOM_LEFT 	= MODE_RESIZE_BOTTOM | MODE_RESIZE_LEFT;
	protected final static int MODE_RESIZE_BOTTOM_RIGHT 	= MODE_RESIZE_BOTTOM | MODE_RESIZE_RIGHT;
	
	/**
	 * Values returned by getEdgeZone. Only MODE_EDGE_CENTER is kept in hitMode; getHitMode turns
	 * the left and right zones into side bits instead.
	 */
	final protected static int MODE_EDGE_LEFT = 16;
	final protected static int MODE_EDGE_CENTER = 32;
	final protected static int MODE_EDGE_RIGHT = 64;
	
	final protected static int MODE_ON_LEFT_ICON = 128;
	final protected static int MODE_ON_TOP_ICON = 1024;
	
	/**
	 * Drawn around frameRect; setup derives padding, edgeWidth and minSize from its padding.
	 */
	protected HandleDrawable handle;
	/**
	 * Current frame in this view's coordinates; the content view is measured and laid out to
	 * exactly this rectangle.
	 */
	protected RectF frame;
	
	private Paint borderPaint;
	protected Drawable overlay;
	/**
	 * Thickness of the touch band along each side of innerBounds, and the length of the corner and
	 * centre zones along a side.
	 */
	private int edgeWidth;
	private int padding;
	
	protected boolean tracking = false;
	/**
	 * Raw event position at touch-down, used for whole-frame move deltas.
	 */
	protected float downX = 0;
	protected float downY = 0;
	
	/**
	 * Position of the transformed event at touch-down, used for resize deltas so subclasses can
	 * resize in transformed coordinates.
	 */
	protected float secondDownX = 0;
	protected float secondDownY = 0;
	
	/**
	 * Bit flags computed by getHitMode for the current touch; 0 means the touch missed the frame
	 * and its icons.
	 */
	protected int hitMode = 0;
	protected boolean topIconVisible = false;
	
	/**
	 * Touch-sensitive area: frameRect shrunk by half the padding, then grown by half of minSize on
	 * every side.
	 */
	protected RectF innerBounds;
	protected RectF limitBounds;
	
	protected int minSize;
			
	/**
	 * Becomes true once a drag exceeds the touch slop and stays true until the next
	 * saveTouchState, so small jitter after that is not ignored again.
	 */
	private boolean moved;
	
	/**
	 * When false, handles are not drawn, the child is not laid out and touches are not
	 * intercepted.
	 */
	protected boolean active = false;
	/**
	 * Snapshot of frame at touch-down; every move rebuilds tempFrame from it, so deltas are
	 * absolute rather than accumulated.
	 */
	protected RectF startFrame;
	protected RectF tempFrame;
	protected boolean changed;
	protected Rect frameRect;
	protected Rect leftIconRect;
	private Rect topIconRect;
	protected BitmapDrawable leftIcon;
	protected BitmapDrawable topIcon;
	protected Context context;
	protected View contentView;
	
	/**
	 * The constructors allocate nothing; setup must be called before layout, drawing or touch
	 * handling, all of which dereference the fields it creates.
	 */
	public ResizableViewGroup(Context context) {
		super(context);	
	}

	public ResizableViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void layoutChild() {
		contentView.layout((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
	}

	/**
	 * Fills this group's parent if it has no layout params yet. The content gets WRAP_CONTENT
	 * params, but onMeasure still measures it exactly to frame.
	 */
	private void init(Context context) {	
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		setLayoutParams(lp);
		
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
	}	
	
	/**
	 * Returns the midpoint along the hit side: the x centre for top or bottom hits and the y
	 * centre for left or right hits, and 0 for any other mode.
	 */
	private int getCenterCoord(int edgeHit) {
		int coord = 0;
		
		switch (edgeHit) {
			case MODE_RESIZE_TOP:
			case MODE_RESIZE_BOTTOM:
				coord = (int)innerBounds.centerX();
				break;
			case MODE_RESIZE_LEFT:
			case MODE_RESIZE_RIGHT:
				coord = (int)innerBounds.centerY();
				break;
		}
		return coord;
	}	

	public boolean isChanged() {
		return changed;
	}	

	/**
	 * Clearing active also stops handle drawing, child layout and interception, not only child
	 * visibility.
	 */
	public void hideChildren() {
		active = false;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(View.INVISIBLE);
	}	

	public void refresh() {
		this.requestLayout();
		this.invalidate();
	}	
	
	protected void onLeftIconClick() {
		
	}		
	
	public RectF getFrame() {
		return frame;
	}	

	/**
	 * Distance by which limitBounds.left lies to the right of the left icon, e.g. limit left 40
	 * and icon left 10 give 30; 0 when the icon is inside.
	 */
	public int getLeftInset() {
		int inset = 0;
		
		if (limitBounds.left > leftIconRect.left) {
			inset = (int)(limitBounds.left - leftIconRect.left);
		}
		return inset;
	}	

	public int getTopInset() {
		int inset = 0;
		
		if (limitBounds.top > leftIconRect.top) {
			inset = (int)(limitBounds.top - leftIconRect.top);
		}
		return inset;
	}	

	/**
	 * Distance by which innerBounds extends past the right limit, e.g. inner right 314 and limit
	 * right 300 give 14.
	 */
	public int getRightInset() {
		int inset = 0;
		
		if (limitBounds.right < innerBounds.right) {
			inset = (int)(innerBounds.right - limitBounds.right);
		}		
		return inset;
	}	
	
	public int getBottomInset() {
		int inset = 0;
		
		if (limitBounds.bottom < innerBounds.bottom) {
			inset = (int)(innerBounds.bottom - (int)(limitBounds.bottom));
		}		
		return inset;
	}
	
	protected void onTopIconClick() {
		
	}

	void clearOverlay() {
		overlay = null;
	}	

	/**
	 * Commits the clamped candidate frame and triggers onMeasure/onLayout so the content follows
	 * it.
	 */
	protected void applyTempFrame() {		
		updateFrame(tempFrame);
		requestLayout();
		invalidate();
	}	

	/**
	 * Shows the move cursor for the interior and for plain edge hits, diagonal cursors for
	 * corners, and straight cursors for edge centres; icon hits and 0 leave the overlay unchanged.
	 */
	void updateCursor() {
		switch (hitMode) {
			case MODE_ACTION:
			case MODE_RESIZE_TOP:
			case MODE_RESIZE_LEFT:
			case MODE_RESIZE_RIGHT:
			case MODE_RESIZE_BOTTOM:
				setCursor(AppResources.AppDrawables.cursor_move);
				break;
			
			case MODE_RESIZE_TOP_LEFT:
				setCursor(AppResources.AppDrawables.cursor_resize_nw_se);
				break;
			
			case MODE_RESIZE_BOTTOM_LEFT:
				setCursor(AppResources.AppDrawables.cursor_resize_ne_sw);
				break;
				
			case MODE_RESIZE_TOP_RIGHT:
				setCursor(AppResources.AppDrawables.cursor_resize_ne_sw);
				break;
				
			case MODE_RESIZE_BOTTOM_RIGHT:
				setCursor(AppResources.AppDrawables.cursor_resize_nw_se);
				break;

			case MODE_RESIZE_TOP | MODE_EDGE_CENTER:
				setCursor(AppResources.AppDrawables.cursor_resize_vertical);
				break;

			case MODE_RESIZE_BOTTOM | MODE_EDGE_CENTER:
				setCursor(AppResources.AppDrawables.cursor_resize_vertical);
				break;
				
			case MODE_RESIZE_LEFT | MODE_EDGE_CENTER:
				setCursor(AppResources.AppDrawables.cursor_resize_horizontal);
				break;
				
			case MODE_RESIZE_RIGHT | MODE_EDGE_CENTER:
				setCursor(AppResources.AppDrawables.cursor_resize_horizontal);
				break;			
		}	
	}	

	/**
	 * Classifies a coordinate along one side. With edgeWidth 18, from 0, center 100 and to 200:
	 * below 18 is LEFT, strictly between 91 and 109 is CENTER, above 182 is RIGHT, and anything
	 * else returns 0.
	 */
	int getEdgeZone(float value, int from, int center, int to) {
		int edgeZone = 0;
		
		if (value < from + edgeWidth) {
			edgeZone = MODE_EDGE_LEFT;
		} 
		else if (value > (center - edgeWidth / 2) && value < (center + edgeWidth / 2)) {
			edgeZone = MODE_EDGE_CENTER;
		}
		else if (value > to - edgeWidth) {
			edgeZone = MODE_EDGE_RIGHT;
		}
		return edgeZone;
	}	

	/**
	 * Allocates all rectangles and drawables and resets the touch state; must run before the view
	 * is laid out, drawn or touched.
	 */
	public void setup(Context context, View contentView, RectF initialFrame, RectF initialLimit) {
		changed = false;
		
		active = true;
		
		frame = new RectF();
		frameRect = new Rect();
		tempFrame = new RectF();
		startFrame = new RectF();
		limitBounds = new RectF();
		leftIconRect = new Rect();
		topIconRect  = new Rect();
		innerBounds = new RectF();
		
		handle = new HandleDrawable(context);
		
		leftIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_left_icon);
		topIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_top_icon);
		
		// applyFrame runs before padding and minSize are derived further down, so the geometry is
		// rebuilt on the next updateFrame.
		if (initialFrame != null) {			
			applyFrame(initialFrame);
		}
		if (initialLimit != null) {
			setLimitBounds(initialLimit);
		}
		
		this.contentView = contentView;
		
		borderPaint = new Paint();
		
		borderPaint.setColor(Color.BLUE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		tracking = false;
		
		Rect r = new Rect();		
		handle.getPadding(r);
		handle.getPaint().setFilterBitmap(true);
		assert(r.top == r.left && r.right == r.bottom && r.left == r.right);
		
		// The assert expects equal padding on all four sides, so the top value stands for all.
		// Padding 10 gives edgeWidth 18 and minSize 18.
		padding = r.top;
		edgeWidth = (int)(1.8f * padding);
		minSize = edgeWidth;
		this.context = context;
		init(context);
	}	
	
	/**
	 * Centres a 40×40 rectangle on the frame, e.g. centre (10, 100) gives (-10, 80, 30, 120), then
	 * shifts it with clampToParent before using it as the overlay bounds.
	 */
	void setOverlay(Drawable drawable) {
		int ccx = (int)frame.centerX();
		int ccy = (int)frame.centerY();
		
		Rect r = new Rect();
		
		r.set(ccx - 20, ccy - 20, ccx + 20, ccy + 20);
		clampToParent(r);
		drawable.setBounds(r);
		overlay = drawable;
	}	

	/**
	 * Intercepts whenever a drag is in progress or the touch hit the frame, but only ACTION_DOWN
	 * records the start state and begins tracking; a touch with hitMode 0 is left to the children.
	 */
	protected boolean handleTouchDown(MotionEvent ev, MotionEvent tev) {
		boolean result = true;
		int action = ev.getAction();
		
		if (tracking || hitMode > 0) {
			if (action == MotionEvent.ACTION_DOWN) {
				saveTouchState(ev);
				handleMove(ev, tev);
				tracking = true;
			}
		} 
		else {
			result = false;
		}
		return result;
	}	

	/**
	 * A candidate that is too small or leaves limitBounds is corrected: a whole-frame move is
	 * shifted back inside, and a resize or a not-yet-moved frame is trimmed and grown to minSize.
	 */
	public void handleMove(MotionEvent ev, MotionEvent tev) {
		boolean frameUpdated = resizeFrame(ev, tev);
		
		if (!isResizable(tempFrame)) {
			if (frameUpdated) {
				clampInside(tempFrame);
			}
			else {
				clampSize(tempFrame);
			}
		}
		
		updateCursor();
		applyTempFrame();	
	}	
	
	public void setChanged(boolean v) {
		changed = v;
	}	

	/**
	 * Updates tempFrame from the touch movement. Returns true when the frame
	 * was moved as a whole, false when it was resized or left unchanged.
	 */
	protected boolean resizeFrame(MotionEvent ev, MotionEvent tev) {
		boolean invalidate = true;
		
		// Start from the touch-down frame every time, so the result depends only on the total
		// finger offset.
		tempFrame.set(startFrame);	
		
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		
		float adx = Math.abs(dx);
		float ady = Math.abs(dy);
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		float touchSlop = vc.getScaledTouchSlop();
		
		// Until the finger leaves the touch-slop square, tempFrame stays equal to startFrame and
		// the method reports no move.
		if (!moved) {
			if (adx < touchSlop && ady < touchSlop) {
				return false;
			}
		}
		moved = true;
		
		// Resizes use the transformed event's offset, while moves use the raw event's offset.
		float tdx = tev.getX() - secondDownX;
		float tdy = tev.getY() - secondDownY;
		
		float initialRatio = startFrame.width() / startFrame.height();
		
		switch (hitMode) {
			// Plain side hits that are neither corner nor centre fall here, so dragging there
			// moves the frame instead of resizing it.
			case MODE_ACTION:
			case MODE_RESIZE_TOP:
			case MODE_RESIZE_LEFT:
			case MODE_RESIZE_RIGHT:
			case MODE_RESIZE_BOTTOM:
				tempFrame.offset(dx, dy);
				invalidate = true;
				changed = true;
				break;
		
			// Corners keep startFrame's aspect ratio and pin the opposite corner. For a 200×100
			// start with tdx -40 and tdy -10, the proposal 240×110 is clamped to 220×110, so left
			// moves by -20 and top by -10.
			case MODE_RESIZE_TOP_LEFT: {
				PointF p = clampToRatio(tempFrame.width() - tdx, tempFrame.height() - tdy, initialRatio);

				tempFrame.top += tempFrame.height() - p.y;
				tempFrame.left += tempFrame.width() - p.x;
				
				changed = true;
				invalidate = false;
				
				}
				break;
			case MODE_RESIZE_BOTTOM_LEFT: {
				PointF p = clampToRatio(tempFrame.width() - tdx, tempFrame.height() + tdy, initialRatio);
				
				tempFrame.bottom += p.y - tempFrame.height();				
				tempFrame.left += tempFrame.width() - p.x;
				
				changed = true;
				invalidate = false;				
				}
				break;
			
			case MODE_RESIZE_TOP_RIGHT: {				
				PointF p = clampToRatio(tempFrame.width() + tdx, tempFrame.height() - tdy, initialRatio);
				
				tempFrame.top += tempFrame.height() - p.y;				
				tempFrame.right += p.x - tempFrame.width();
				
				changed = true;
				invalidate = false;				
				}
				break;
			case MODE_RESIZE_BOTTOM_RIGHT: {				
				PointF p = clampToRatio(tempFrame.width() + tdx, tempFrame.height() + tdy, initialRatio);			
				tempFrame.bottom += p.y - tempFrame.height();				
				tempFrame.right += p.x - tempFrame.width();
				
				changed = true;
				invalidate = false;				
				}					
				break;
			
			// Edge centres move one side freely, with no ratio kept; isResizable/clampSize in
			// handleMove enforce the limits afterwards.
			case MODE_RESIZE_TOP | MODE_EDGE_CENTER:
				tempFrame.top += tdy;
				changed = true;
				invalidate = false;
				break;
			
			case MODE_RESIZE_BOTTOM | MODE_EDGE_CENTER:
				tempFrame.bottom += tdy;
				changed = true;
				invalidate = false;
				break;				
				
			case MODE_RESIZE_LEFT | MODE_EDGE_CENTER:
				tempFrame.left += tdx;
				changed = true;
				invalidate = false;
				break;
				
			case MODE_RESIZE_RIGHT | MODE_EDGE_CENTER:
				tempFrame.right += tdx;
				changed = true;
				invalidate = false;				
				break;
			
			// Shows the pressed left icon while the finger is held on it; onTouchEnd swaps the
			// normal image back.
			case MODE_ON_LEFT_ICON:
				leftIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_left_icon_pressed);
				invalidate = false;
				break;
			
			case MODE_ON_TOP_ICON:
				topIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_top_icon);
				invalidate = false;
				break;
			
			default:
				invalidate = false;
				break;
		}	
		
		return invalidate;
	}	

	/**
	 * Limits the size (dx, dy) so that neither side exceeds what the given
	 * width / height ratio allows for the other side.
	 */
	public PointF clampToRatio(float dx, float dy, float ratio) {
		// Each side is capped at what the other allows. With ratio 2, dx 300 and dy 100: dx2 = 200
		// and dy2 = 150, so the result is 200×100, never larger than the proposal on either axis.
		PointF p = new PointF();
		float dx2 = dy * ratio;
		float dy2 = dx / ratio;
		
		p.x = dx; p.y = dy;
		
		if (p.x > dx2) p.x = dx2;
		if (p.y > dy2) p.y = dy2;
		
		return p;	
	}		
	
	/**
	 * Children draw first, so the overlay and handles paint on top of the content.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (active) {
			drawContent(canvas);
		}
	}	

	protected void drawHandles(Canvas canvas) {
		leftIcon.draw(canvas);
		if (topIconVisible)
			topIcon.draw(canvas);
		
		handle.draw(canvas);
	}	

	/**
	 * Recomputes all derived geometry from one frame. Frame (100, 100, 300, 200) with padding 10
	 * and minSize 18 gives frameRect (90, 90, 310, 210) and innerBounds (86, 86, 314, 214).
	 */
	protected void updateFrame(RectF bounds) {
		frame.set(bounds);
		
		frameRect.set((int)bounds.left - (padding - 0), 
				(int)bounds.top - (padding - 0), 
				(int)bounds.right + (padding - 0), 
				(int)bounds.bottom + (padding - 0));
		
		handle.setBounds(frameRect);
		
		int hp = padding / 2;
		
		innerBounds.set(frameRect.left + hp - minSize / 2, 
						frameRect.top + hp - minSize / 2, 
						frameRect.right - hp + minSize / 2, 
						frameRect.bottom - hp + minSize / 2);
		
		// The left icon starts just above and left of innerBounds' top-left corner;
		// positionLeftIcon then adjusts only its x.
		leftIconRect.set((int)innerBounds.left - leftIcon.getBitmap().getWidth(), 
						 (int)innerBounds.top - leftIcon.getBitmap().getHeight(), 
						 (int)innerBounds.left, (int)innerBounds.top);
		
		positionLeftIcon(frameRect);
		leftIcon.setBounds(leftIconRect);
				
		// The top icon is centred horizontally and sits directly above innerBounds.
		topIconRect.set((int)innerBounds.centerX() - topIcon.getBitmap().getWidth() / 2, (int)innerBounds.top - topIcon.getBitmap().getHeight(),
				(int)innerBounds.centerX() + topIcon.getBitmap().getWidth() / 2, (int)innerBounds.top);
		
		topIcon.setBounds(topIconRect);
	}	
	
	public void applyFrame(RectF bounds) {
		updateFrame(bounds);
	}	
	
	public void setLimitBounds(RectF bounds) {
		limitBounds.set(bounds);
	}	
	
	public boolean isTracking() {
		return tracking;
	}	
	
	protected void drawContent(Canvas canvas) {
		drawOverlay(canvas);
		drawHandles(canvas);
	}	

	protected void onFrameAdjust(RectF frame) {
		
	}	

	/**
	 * An icon click fires only if the release point still lies on the icon pressed at touch-down,
	 * so sliding off cancels it; every other hit mode reports the final frame through
	 * onFrameAdjust.
	 */
	protected void onTouchEnd(MotionEvent ev) {
		MotionEvent tev = transformEvent(ev);

		if ((hitMode == MODE_ON_LEFT_ICON)) 
		{
			if (getHitMode(tev.getX(), tev.getY()) == MODE_ON_LEFT_ICON)
			{
				leftIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_left_icon);
				leftIcon.setBounds(leftIconRect);
				onLeftIconClick();
			}
		}
		else if ((hitMode == MODE_ON_TOP_ICON)) 
		{
			if (getHitMode(tev.getX(), tev.getY()) == MODE_ON_TOP_ICON)
			{
				topIcon = (BitmapDrawable) context.getResources().getDrawable(AppResources.AppDrawables.frame_top_icon);
				topIcon.setBounds(topIconRect);
				onTopIconClick();
			}
		}		
		else if (hitMode != MODE_ON_LEFT_ICON && hitMode != MODE_ON_TOP_ICON)
		{
			onFrameAdjust(frame);
		}		
		
		// The cursor overlay is shown only during a drag.
		clearOverlay();
		invalidate();
	}	
	
	/**
	 * Loads the cursor drawable, turns on bitmap filtering, and positions it over the frame
	 * centre.
	 */
	void setCursor(int drawable) {
		BitmapDrawable cursor = (BitmapDrawable) context.getResources().getDrawable(drawable);
		cursor.getPaint().setFilterBitmap(true);
		cursor.setFilterBitmap(true);
		setOverlay(cursor);
	}	
	
	protected void drawOverlay(Canvas canvas) {		
		if (overlay != null) {
			overlay.draw(canvas);
		}
	}		
	
	/**
	 * Shifts without resizing. With limits 0..500 and frame left -20, dx is 20. The right and
	 * bottom checks run last, so for a frame larger than the limits they win.
	 */
	protected void clampInside(RectF frame) {
		float dx = 0;
		float dy = 0;
		
		if (frame.left < limitBounds.left) {
			dx = limitBounds.left - frame.left;				
		}
		if (frame.top < limitBounds.top) {
			dy = limitBounds.top - frame.top;				
		}
		
		if (frame.right > limitBounds.right) {
			dx = limitBounds.right - frame.right;
		}
		
		if (frame.bottom > limitBounds.bottom) {
			dy = limitBounds.bottom - frame.bottom;
		}			
		frame.offset(dx, dy);
	}		
	
	/**
	 * First cuts the frame to the limits, then pushes only the dragged side back until the size
	 * reaches minSize, keeping the opposite side fixed.
	 */
	protected void clampSize(RectF frame) {		
		if (!limitBounds.contains(frame)) {
			frame.intersect(limitBounds);
		}
		
		if ((frame.width() <= minSize)) {
			if ((hitMode & MODE_RESIZE_LEFT) != 0) {
				frame.left = frame.right - minSize;
			}
			if ((hitMode & MODE_RESIZE_RIGHT) != 0) {
				frame.right = frame.left + minSize;
			}				
		}
		
		if ((frame.height() <= minSize)) {
			if ((hitMode & MODE_RESIZE_TOP) != 0) {
				frame.top = frame.bottom - minSize;				
			}
			if ((hitMode & MODE_RESIZE_BOTTOM) != 0) {
				frame.bottom = frame.top + minSize;
			}				
		}		
		
	}

	/**
	 * Starts a move without a real touch-down on the frame: hitMode is forced to MODE_ACTION and
	 * the first handleMove stays inside the slop, so it only shows the move cursor and reapplies
	 * the current frame.
	 */
	public void beginDrag(MotionEvent ev) {
		MotionEvent tev = transformEvent(ev);
		hitMode = MODE_ACTION;
		saveTouchState(ev);
		handleMove(ev, tev);
		tracking = true;	
	}

	/**
	 * Returns false when either side is at or below minSize or the frame is not fully inside
	 * limitBounds; handleMove then clamps the frame.
	 */
	protected boolean isResizable(RectF frame) {
		boolean resizable = true;
		
		if ((frame.width() <= minSize)) {
			resizable = false;
		}
		
		if ((frame.height() <= minSize)) {
			resizable = false;
		}
		
		if (!limitBounds.contains(frame)) {
			resizable = false;
		}
		
		return resizable;
	}	

	/**
	 * Must run on touch-down before any handleMove, because resizeFrame measures every delta from
	 * these values and startFrame.
	 */
	protected void saveTouchState(MotionEvent ev) {
		MotionEvent tev = transformEvent(ev);
		
		moved = false;
		
		downX = ev.getX();
		downY = ev.getY();
		
		secondDownX = tev.getX();
		secondDownY = tev.getY();
		
		startFrame.set(frame);		
	}		
	
	/**
	 * Identity here; subclasses can return an event in other coordinates, which then drives hit
	 * testing and resize deltas.
	 */
	public MotionEvent transformEvent(MotionEvent ev) {
		return ev;
	}	

	/**
	 * Runs hit testing on each intercepted event so hitMode reflects the current touch position.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		
		if (!active) {		
			result = false;
		}
		else {
			MotionEvent tev = transformEvent(event);
			hitMode = getHitMode(tev.getX(), tev.getY());
			result = handleTouchDown(event, tev);						
		}
		return result;
	}	

	/**
	 * Places the content at frame in this group's coordinates; nothing is laid out while inactive.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (active) {
			layoutChild();
		}		
	}	
	

	/**
	 * The content is measured with EXACTLY specs, so its size always matches frame regardless of
	 * its layout params.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (frame != null && active) {
			int ws = MeasureSpec.makeMeasureSpec((int)frame.width(), MeasureSpec.EXACTLY);
			int hs = MeasureSpec.makeMeasureSpec((int)frame.height(), MeasureSpec.EXACTLY);
			contentView.measure(ws, hs);
		}
	}	

	/**
	 * Returns tracking, so after UP or CANCEL the result is false and later events go to the
	 * superclass handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = false;
				
		if (tracking) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onTouchEnd(ev);
					tracking = false;
					break;
					
				case MotionEvent.ACTION_MOVE:
					handleMove(ev, transformEvent(ev));
					break;
			}			
			res = tracking;
		}
		else {
			res = super.onTouchEvent(ev);
		}
		return res;
	}	

	/**
	 * Checks sides in the order left, top, right, bottom, so a point in a corner band is reported
	 * as left or top; getHitMode then adds the second side bit.
	 */
	protected int getHitZone(float x, float y) {
		int zone = 0;
		
		if (!innerBounds.contains(x, y)) {
			zone = 0;
		}
		else {
			if (x > innerBounds.left && x < innerBounds.left + edgeWidth) {
				zone = MODE_RESIZE_LEFT;
			}
			else if (y > innerBounds.top && y < innerBounds.top + edgeWidth) {
				zone = MODE_RESIZE_TOP;
			}
			else if (x < innerBounds.right && x > innerBounds.right - edgeWidth) {
				zone = MODE_RESIZE_RIGHT;
			}
			else if (y < innerBounds.bottom && y > innerBounds.bottom - edgeWidth) {
				zone = MODE_RESIZE_BOTTOM;
			}
			else {
				zone = MODE_ACTION;
			}
		}
		return zone;
	}	

	/**
	 * Keeps the left icon on screen horizontally. With an icon width of 32: frame left 90 puts it
	 * at 58, frame left 20 puts it at 0, and frame left -5 puts it at -5.
	 */
	public void positionLeftIcon(Rect frame) {
		if (frame.left > leftIconRect.width()) {		
			leftIconRect.offsetTo(frame.left - leftIconRect.width(), leftIconRect.top);
		}
		else if (frame.left <= 0){
			leftIconRect.offsetTo(frame.left, leftIconRect.top);	
		}
		else {
			leftIconRect.offsetTo(0, leftIconRect.top);	
		}
	}	

	/**
	 * Icons take precedence over the frame, and the top icon counts only while it is visible.
	 */
	protected int getHitMode(float x, float y) { 
		int mode = 0;
		
		if (leftIconRect.contains((int)x, (int)y)) {
			mode = MODE_ON_LEFT_ICON;
		}
		else if (topIconVisible && topIconRect.contains((int)x,(int)y)) {
			mode = MODE_ON_TOP_ICON;
		}
		else {
			int edgeZone;
			int center;
			
			/** 
			 * calculate zone
			 */		
			mode = getHitZone(x, y);
			
			/**
			 *  edge mode
			 */
			switch (mode) {
				// A top or bottom hit near the left end becomes a corner, e.g. TOP with zone LEFT
				// gives 1 | 4 = TOP_LEFT. Near the centre it gets the CENTER bit, and with zone 0
				// it stays a plain side that moves the frame.
				case MODE_RESIZE_TOP:
				case MODE_RESIZE_BOTTOM:
					center = getCenterCoord(mode);
					edgeZone = getEdgeZone(x, (int)innerBounds.left, center, (int)innerBounds.right);
					if (edgeZone == MODE_EDGE_LEFT) {
						mode |= MODE_RESIZE_LEFT;
					}
					else if (edgeZone == MODE_EDGE_RIGHT) {
						mode |= MODE_RESIZE_RIGHT;
					}
					else {
						mode |= edgeZone;
					}
					break;
				case MODE_RESIZE_LEFT:
				case MODE_RESIZE_RIGHT:
					center = getCenterCoord(mode);
					edgeZone = getEdgeZone(y, (int)innerBounds.top, center, (int)innerBounds.bottom);
					if (edgeZone == MODE_EDGE_LEFT) {
						mode |= MODE_RESIZE_TOP;
					}
					else if (edgeZone == MODE_EDGE_RIGHT) {
						mode |= MODE_RESIZE_BOTTOM;
					}
					else {
						mode |= edgeZone;
					}
					break;
					
				case MODE_ACTION:
					break;
			}
		}
		
		return mode;
	}		
	
	/**
	 * Offsets the rectangle so it lies within this view's getLeft/getTop/getRight/getBottom. The
	 * right and bottom checks run last, so they win when the rectangle is larger than that area.
	 */
	protected void clampToParent(Rect frame) {
		int rdx = frame.left;
		int rdy = frame.top;
		
		if (frame.left < getLeft()) {
			rdx = getLeft();
		}
		if (frame.top < getTop()) {
			rdy = getTop();
		}
		
		if (frame.right > getRight()) {
			rdx = getRight() - frame.width();
		}
		if (frame.bottom > getBottom()) {
			rdy = getBottom() - frame.height();
		}
		
		frame.offsetTo(rdx, rdy);
	}		

	/**
	 * Moves the frame and all derived rectangles, including limitBounds, by the offset and lays
	 * out the child again, instead of scrolling the view's content; the left icon's x is
	 * recomputed after the shift.
	 */
	@Override
	public void scrollBy(int dx, int dy) {
		frame.offset(dx, dy);
		frameRect.offset(dx, dy);
		handle.setBounds(frameRect);	
		
		limitBounds.offset(dx, dy);
		innerBounds.offset(dx, dy);
		
		leftIconRect.offset(dx, dy);
		positionLeftIcon(frameRect);
		leftIcon.setBounds(leftIconRect);		
		
		topIconRect.offset(dx, dy);
		topIcon.setBounds(topIconRect);		
		
		layoutChild();
	}	
}
