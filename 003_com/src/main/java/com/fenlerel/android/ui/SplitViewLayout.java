/*
 * Lays out three children, a first pane, a draggable splitter and a second pane, side by side when
 * horizontal or stacked otherwise. In ratio mode the first pane gets a fraction of the space left
 * after the splitter; in fixed mode the second pane keeps its own measured size and the first
 * takes the rest. A touch near the splitter is intercepted on ACTION_DOWN, then onTouchEvent turns
 * moves into dragTo calls that recompute, clamp and relayout the ratio, and a tap without movement
 * toggles collapse. Drags, setters and restores pass the ratio through clampRatio, whose limits
 * updateBounds may narrow during layout. Ratios are only persisted once restoreRatio has supplied
 * a preference key.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.fenlerel.office.AppResources;

public class SplitViewLayout extends ViewGroup
{	
	/**
	 * Called with the effective ratio (0 or 1 while collapsed) when a real drag ends; taps that
	 * toggle collapse and setSplitRatio calls do not call it.
	 */
	public static interface OnRatioChangeListener
	{
		public void onRatioChanged(float newRatio);
	}
		
	/**
	 * Resolved in onFinishInflate, by XML id when one was given, else by child position; the
	 * setters, measure and layout paths expect all three to be non-null.
	 */
	View splitterView;    
    View firstView;
    View secondView;
		
	/**
	 * OFF when idle, SELECT after a DOWN on the splitter before movement passes the touch slop,
	 * ACTIVE once a real drag started; only ACTIVE moves the splitter, and a gesture ending in
	 * SELECT counts as a tap.
	 */
	private static final int DRAG_OFF = 0;
	private static final int DRAG_SELECT = 1;
	private static final int DRAG_ACTIVE = 2;
		
	/**
	 * A collapsed layout ignores splitRatio; see getEffectiveRatio. A locked one keeps its ratio
	 * and cannot be dragged.
	 */
	public void setCollapsed(boolean collapsed)
	{
		// Only requests a new layout: the ratio is not saved and the listener is not called.
		this.collapsed = collapsed;
		invalidateLayout();
	}
	
	public void setLocked(boolean locked)
	{
		// Locking only stops onInterceptTouchEvent from starting a drag; setSplitRatio still
		// changes the ratio.
		this.locked = locked;
		invalidateLayout();
	}
	
	/**
	 * When true only the first view stays visible: the splitter and second view go GONE, and
	 * onMeasure and onLayout give the first view the whole area.
	 */
	public void setFirstHidden(boolean hidden)
	{
		firstHidden = hidden;
		
		if (hidden)
		{
			splitterView.setVisibility(GONE);
			secondView.setVisibility(GONE);
		}
		else
		{
			splitterView.setVisibility(VISIBLE);
			secondView.setVisibility(VISIBLE);
		}
		
		invalidateLayout();
	}
	
	/**
	 * Mirror of setFirstHidden; onMeasure and onLayout test firstHidden before this flag, so that
	 * one wins when both are set.
	 */
	public void setSecondHidden(boolean hidden)
	{
		secondHidden = hidden;
		
		if (hidden)
		{
			splitterView.setVisibility(GONE);
			firstView.setVisibility(GONE);
		}
		else
		{
			splitterView.setVisibility(VISIBLE);
			firstView.setVisibility(VISIBLE);
		}
		
		invalidateLayout();
	}
	
	/**
	 * Read by clampRatio: with snapping on, a ratio below half of minRatio drops to 0 instead of
	 * minRatio, which in horizontal mode makes dragTo mark the layout collapsed.
	 */
	public void setSnapToEdge(boolean snap)
	{
		snapToEdge = snap;
	}
	
	public void setOnRatioChangeListener(OnRatioChangeListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Any value other than LAYOUT_FIXED is measured and laid out as LAYOUT_RATIO; only ratio mode
	 * lets the user drag the splitter.
	 */
	public void setLayoutMode(int mode)
	{
		layoutMode = mode;
		invalidateLayout();
	}
	
	private static final int LAYOUT_RATIO = 0;
	private static final int LAYOUT_FIXED = 1;
	
	public SplitViewLayout(Context context)
	{
		this(context, null);
	}
			
    /**
     * Reads four styleable values by index: the splitter, first and second ids (0 means fall back
     * to child order) and an orientation int where 0 is horizontal and the default 1 vertical. A
     * horizontal split starts at 0.33, a vertical one keeps the field default 0.66, and the cached
     * touch slop later tells a tap from a drag.
     */
    public SplitViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setFocusable(false);
        setAnimationCacheEnabled(false);
        
    	TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.styleable.SplitViewLayout);

        splitterId = attributes.getResourceId(0, 0);
        firstId = attributes.getResourceId(1, 0);
        secondId = attributes.getResourceId(2, 0);
        horizontal = attributes.getInt(3, 1) == 0;
        
        attributes.recycle();
        
        if (horizontal)
        	splitRatio = 0.33f;
        
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
    
    @Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
        // Without ids the children must be declared in the order first pane, splitter, second
        // pane.
        if (firstId != 0)
        	firstView = findViewById(firstId);
        else
        	firstView = getChildAt(0);
			
        if (splitterId != 0)
        	splitterView = findViewById(splitterId);
        else
        	splitterView = getChildAt(1);
			
        if (secondId != 0)
        	secondView = findViewById(secondId);
        else
        	secondView = getChildAt(2);
	}
    
    float splitRatio = 0.66f; // first / total 
    /**
     * Limits set by setBaseMinRatio and setBaseMaxRatio; minRatio and maxRatio start from them,
     * updateBounds may narrow them, and clampRatio uses only the narrowed pair.
     */
    float baseMinRatio = 0.0f;
    float baseMaxRatio = 1.0f;
    float maxRatio = 1.0f;
    float minRatio = 0.0f;
    
    /**
     * Overrides splitRatio through getEffectiveRatio without changing it, so uncollapsing brings
     * the previous split back.
     */
    boolean collapsed;
    boolean locked;
    boolean firstHidden;
    boolean secondHidden;
    boolean adjustEnabled = true;
    
    boolean snapToEdge;
    
    /**
     * Reused by onInterceptTouchEvent so no Rect is allocated per touch event.
     */
    Rect hitRect = new Rect();
    
    int dragState;
    /**
     * Distance from the touch point to the splitter's leading edge at DOWN, subtracted during
     * moves so the splitter does not jump to put its edge under the finger.
     */
    int dragOffset;
    /**
     * Touch coordinate on the split axis at DOWN; moving further than touchSlop from it starts a
     * drag.
     */
    private float downPosition;
    private int touchSlop;
    private int layoutMode;
    
    int splitterId;
    int firstId;
    int secondId;
    
    boolean horizontal = false;
    
    OnRatioChangeListener listener = null;
    /**
     * Set only by restoreRatio; while null, saveRatio writes nothing.
     */
    private String prefKey;
        
    /**
     * Converts the splitter's leading-edge position to a share of the space not taken by the
     * splitter, e.g. width 1010, splitter 10, position 500 gives 500 / 1000 = 0.5. After clamping,
     * a horizontal ratio under 0.0001 (in practice a snap to 0) or a vertical one over 0.9999
     * marks the layout collapsed; any other ratio clears it.
     */
    private void dragTo(int position)
    {
    	View handle = splitterView;
    	
    	if (horizontal)
    		splitRatio = (float)position / (getWidth() - handle.getWidth());
    	else
    		splitRatio = (float)position / (getHeight() - handle.getHeight());
    	    	
    	clampRatio();
    	    	
    	if (horizontal)
    		collapsed = (splitRatio < 0.0001f);
    	else
    		collapsed = (splitRatio > 0.9999f);
    	
    	invalidateLayout();
    }
    
    /**
     * Pulls splitRatio into [minRatio, maxRatio] and reports whether it moved, so callers can skip
     * a relayout. With minRatio 0.2 and snapping on, 0.15 becomes 0.2 while 0.08 (under 0.1)
     * becomes 0; the max test runs last, so it decides if maxRatio lies below minRatio.
     */
    private boolean clampRatio()
    {
    	boolean result = false;
    	
    	if (splitRatio < minRatio)
    	{
    		if (snapToEdge && (splitRatio < minRatio / 2))
    			splitRatio = 0; 
    		else
    			splitRatio = minRatio;

    		result = true;
    	}
    		
       	if (splitRatio > maxRatio)
       	{
       		splitRatio = maxRatio;
       		result = true;
       	}
       	
    	return result;
    }
    
    private void invalidateLayout()
    {
    	requestLayout();
    }
    
    /**
     * Collapsing hides the first pane in horizontal mode (ratio 0) and the second pane in vertical
     * mode (ratio 1).
     */
    private final float getEffectiveRatio()
    {
    	if (collapsed)
    		return horizontal ? 0 : 1; 
    	else
    		return splitRatio;
    }
    
    /**
     * Resets the limits to their base values, then narrows them from this view's screen position
     * relative to the provider's getScreenLeft(0) or getScreenTop(0), and re-clamps. It runs only
     * while adjustEnabled is set and processorCount() is above 1. Horizontally maxRatio is capped
     * so the first pane plus splitter end at that left edge; vertically minRatio is raised so the
     * first pane reaches that top, only when that point lies within this view's height.
     */
    private void updateBounds()
    {
    	if (adjustEnabled && VersionCompatibilityUtils.getInstance().processorCount() > 1)
    	{ 
			maxRatio = baseMaxRatio;
			minRatio = baseMinRatio;
			
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			
			if (horizontal)
			{
		    	int occludedWidth = VersionCompatibilityUtils.getInstance().getScreenLeft(0) - loc[0] - splitterView.getMeasuredWidth();
		    	
		    	maxRatio = (float)(occludedWidth) / ((float)(getWidth() - splitterView.getMeasuredWidth()));
				if (maxRatio > baseMaxRatio)
					maxRatio = baseMaxRatio;
			}
			else
			{				
				int occludedHeight = VersionCompatibilityUtils.getInstance().getScreenTop(0) - loc[1];
				
				if (occludedHeight < getHeight())
				{
			    	minRatio = (float)(occludedHeight) / ((float)(getHeight() - splitterView.getMeasuredHeight()));
					if (minRatio < baseMinRatio)
						minRatio = baseMinRatio;
				}
			}
			
			clampRatio();
    	}
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both sizes must be bounded, because the children get exact sizes cut from the spec sizes
		// and this view takes the full spec size.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED)
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");

	    // With one pane hidden only the visible pane is measured, with the parent's own specs.
	    if (firstHidden)
		{
	    	firstView.measure(widthMeasureSpec, heightMeasureSpec);
		}
	    else if (secondHidden)
		{
	    	secondView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
	    	View handle = splitterView;
			measureChild(handle, widthMeasureSpec, heightMeasureSpec);
						    
			switch (layoutMode)
			{
				default:
				case LAYOUT_RATIO:
				{
					if (horizontal)
				    {
				    	int handleWidth = handle.getMeasuredWidth();
	
				    	int availableWidth = widthSpecSize - handleWidth;
				    	// Example: width 1010, splitter 10, ratio 0.33 gives 1000 available, first
				    	// 330 and second 670; truncation hands any fractional pixel to the second
				    	// pane, so the sizes add up to the spec size.
				    	int firstWidth = (int)(availableWidth * getEffectiveRatio());
				    	
						firstView.measure(MeasureSpec.makeMeasureSpec(firstWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
				    	secondView.measure(MeasureSpec.makeMeasureSpec(availableWidth - firstWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
				    }
				    else
				    {				    	
				    	int handleHeight = handle.getMeasuredHeight();
	
				    	int availableHeight = heightSpecSize - handleHeight;
				    	int firstHeight = (int)(availableHeight * getEffectiveRatio());
				    	
						firstView.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(firstHeight, MeasureSpec.EXACTLY));
				    	secondView.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight - firstHeight, MeasureSpec.EXACTLY));
				    }
				    
					break;
				}
				case LAYOUT_FIXED:
				{
					// The second pane is first measured against the parent spec to learn the size
					// it wants; the first pane gets the remainder (e.g. 1000 - 10 - 300 = 690) and
					// the second is remeasured exactly at its own size.
					measureChild(secondView, widthMeasureSpec, heightMeasureSpec);

					if (horizontal)
				    {
				    	int firstWidth = widthSpecSize - handle.getMeasuredWidth() - secondView.getMeasuredWidth();
				    	
						firstView.measure(MeasureSpec.makeMeasureSpec(firstWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
				    	secondView.measure(MeasureSpec.makeMeasureSpec(secondView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
				    }
				    else
				    {				    	
				    	int firstHeight = heightSpecSize - handle.getMeasuredHeight() - secondView.getMeasuredHeight();
				    	
						firstView.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(firstHeight, MeasureSpec.EXACTLY));
				    	secondView.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(secondView.getMeasuredHeight(), MeasureSpec.EXACTLY));
				    }
				}
			}
		}
		
		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// View.layout sets this view's frame before calling onLayout, so left and top come out 0
		// and width and height are this view's own size in local coordinates.
		int parentLeft = getLeft();
		int parentTop = getTop();
		
		int left = l - parentLeft;
		int top = t - parentTop;
		int width = r - parentLeft;
		int height = b - parentTop;
		
		if (firstHidden)
		{
			firstView.layout(left, top, width, height);
		}
		else if (secondHidden)
		{
			secondView.layout(left, top, width, height);
		}
		else
		{
			if (changed)
				updateBounds();
			
			switch (layoutMode)
			{
				case LAYOUT_FIXED:
				{
					if (horizontal)
				    {
				    	int handleWidth = splitterView.getMeasuredWidth();
						// Uses the sizes measured in onMeasure, so the split matches it and the
						// second pane ends at the far edge.
						int firstWidth = (width - left) - handleWidth - secondView.getMeasuredWidth();

						firstView.layout(left, top, left + firstWidth, height);
						splitterView.layout(left + firstWidth, top, left + firstWidth + handleWidth, height);
						secondView.layout(left + firstWidth + handleWidth, top, width, height);
				    }
					else
					{				
				    	int handleHeight = splitterView.getMeasuredHeight();
				    	int firstHeight = (height - top) - handleHeight - secondView.getMeasuredHeight();
				    	
						firstView.layout(left, top, width, top + firstHeight);
						splitterView.layout(left, top + firstHeight, width, top + firstHeight + handleHeight);
						secondView.layout(left, top + firstHeight + handleHeight, width, height);
					}
									
					break;
				}
				
				default:
				case LAYOUT_RATIO:
				{
					if (horizontal)
				    {
				    	int handleWidth = splitterView.getMeasuredWidth();
						// Recomputed from the current effective ratio with the same truncation as
						// onMeasure, so it matches the measured size unless updateBounds just
						// clamped the ratio.
						int firstWidth = (int)((width - left - handleWidth) * getEffectiveRatio());

						firstView.layout(left, top, left + firstWidth, height);
						splitterView.layout(left + firstWidth, top, left + firstWidth + handleWidth, height);
						secondView.layout(left + firstWidth + handleWidth, top, width, height);
				    }
					else
					{				
				    	int handleHeight = splitterView.getMeasuredHeight();
				    	int firstHeight = (int)((height - top - handleHeight) * getEffectiveRatio());
				    	
						firstView.layout(left, top, width, top + firstHeight);
						splitterView.layout(left, top + firstHeight, width, top + firstHeight + handleHeight);
						secondView.layout(left, top + firstHeight + handleHeight, width, height);
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the gesture only in ratio mode with a visible splitter and an unlocked layout, and
	 * only on an ACTION_DOWN inside the splitter's hit rect; returning true sends the rest of the
	 * gesture to onTouchEvent, any other event reaches the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		int action = ev.getAction();
		
		float x = ev.getX();
		float y = ev.getY();
					
		if (layoutMode == LAYOUT_RATIO)
		{					
			final Rect hitRect = this.hitRect;
			View handle = this.splitterView;
			
			if (handle.getVisibility() == VISIBLE)
			{
				handle.getHitRect(hitRect);
	            
				// Widens the target along the split axis by the splitter's own size on each side,
				// e.g. a 10 px splitter at x 300 to 310 accepts touches from 290 to 320.
				if (horizontal)
					hitRect.inset(-hitRect.width(), 0);
				else
					hitRect.inset(0, -hitRect.height());
	
	            if (!locked)
	            {
		            final boolean pointInside = dragState != DRAG_OFF || hitRect.contains((int)x, (int)y);
		            
		            if (pointInside)
		            {
		                if (action == MotionEvent.ACTION_DOWN)
		                {
		                	dragState = DRAG_SELECT;
		                    handle.setPressed(true);
		                    
		                    if (horizontal)
		                    {
		                    	dragOffset = (int)x - handle.getLeft();
		                    	downPosition = x;
		                    }
		                    else
		                    {
		                    	dragOffset = (int)y - handle.getTop();
		                    	downPosition = y;
		                    }
		                    
		                    result = true;
		                }
		            }
	            }
			}
		}
		
		return result;
	}
		
    @Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Without a drag state the event is handled as by a plain ViewGroup.
		if (dragState == DRAG_OFF)
			return super.onTouchEvent(ev);
		
		switch (ev.getAction())
		{
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        {
	        	// Captured before the reset, since the tap-or-drag choice below depends on the
	        	// state the gesture ended in.
	        	int currentDragState = dragState;
	
                splitterView.setPressed(false);	        	
	        	dragState = DRAG_OFF;	        	
	        	            				        	
	            if (currentDragState == DRAG_ACTIVE)
	            {
                    if (listener != null)
                    	listener.onRatioChanged(getEffectiveRatio());
	            }
	            else
	            {
	            	// A tap: if the split sits near the collapse edge (horizontal under 0.1,
	            	// vertical over 0.9) it first moves to 0.25 or 0.75 so expanding shows a
	            	// usable pane, then the collapsed flag flips either way.
	            	if (horizontal)
	            	{
	            		if (splitRatio < 0.1f)
	            		{
	            			splitRatio = 0.25f;
	            			clampRatio();
	                        saveRatio();
	            		}
	            	}
	            	else
	            	{
	            		if (splitRatio > 0.9f)
	            		{
	            			splitRatio = 0.75f;
	            			clampRatio();
	                        saveRatio();
	            		}
	            	}
	            	            	
            		setCollapsed(!collapsed);
	            }
	            
	        	// Saved at the end of every gesture, drag or tap, once restoreRatio has set a key.
	        	saveRatio();	        	
				break;
	        }
			
	        case MotionEvent.ACTION_MOVE:
	        {
	        	float position;
	        	
	        	if (horizontal)
	        		position = ev.getX();
	        	else
	        		position = ev.getY();
	        	
	        	if (dragState == DRAG_SELECT)
	        	{
	        		// Movement along the split axis beyond the system touch slop turns the press
	        		// into a drag; smaller wobble keeps it a tap.
	        		if (Math.abs(position - downPosition) > touchSlop)
	        		{
	        			dragState = DRAG_ACTIVE;
	        			
	        			// A collapsed layout starts the drag from its edge: splitRatio takes the
	        			// collapsed value (0 or 1) before collapsed is cleared, so the pane grows
	        			// from where it showed.
	        			if (collapsed && !locked)
	        			{
	        				splitRatio = getEffectiveRatio();
	        				collapsed = false;
	        			}
	        		}
	        	}
	            
	        	if (dragState == DRAG_ACTIVE)
	        		dragTo((int)(position - dragOffset));
	        			        			        		        		        	
				break;
	        }
		}
		
		// Every event is consumed while a drag state is set, so children see none of the rest of
		// the gesture.
		return true;
    }
    
    /**
     * commit writes synchronously on the calling thread, unlike the apply used by
     * VersionCompatibilityUtils.applyChanges.
     */
    private void saveRatio()
    {
    	if (prefKey != null)
    	{
			SharedPreferences prefs = getContext().getSharedPreferences("fenlerel.splitview", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(prefKey, splitRatio);
			editor.commit();
    	}
    }
    
    /**
     * Sets the key used from now on and applies a stored ratio if present; the default -1, like
     * any negative value, counts as absent. Going through setSplitRatio clamps the stored value to
     * the current limits and writes it back; a null key stops further saving.
     */
    public void restoreRatio(String key)
    {
    	prefKey = key;
    	 
    	if (prefKey != null)
    	{
			SharedPreferences prefs = getContext().getSharedPreferences("fenlerel.splitview", Context.MODE_PRIVATE);

			float ratio = prefs.getFloat(prefKey, -1);
			
			if (ratio >= 0)
				setSplitRatio(ratio);
    	}
    }
    
    /**
     * Clamps, relayouts and persists; collapsed is left as it is and the listener is not called.
     */
    public void setSplitRatio(float ratio)
    {
    	splitRatio = ratio;
		clampRatio();
		invalidateLayout();
		
        saveRatio();
    }
    
    /**
     * Also resets the current minRatio, dropping any narrowing by updateBounds until a layout with
     * a changed frame recomputes it; a relayout is requested only if the current ratio had to
     * move.
     */
    public void setBaseMinRatio(float baseRatio)
    {
    	baseMinRatio = baseRatio;
    	minRatio = baseRatio;
    	
    	if (clampRatio())
    		invalidateLayout();
    }
    
    public void setBaseMaxRatio(float baseRatio)
    {
    	baseMaxRatio = baseRatio;
    	maxRatio = baseRatio;
    		    	
    	if (clampRatio())
    		invalidateLayout();
    }
}
