/*
 * Shows a grid of color swatches and keeps one selected index, which changes by touch, by dragging
 * and by the D-pad arrows. Each change goes through notifySelectionChanged, which announces the
 * new color to accessibility services and then calls the SelectionListener. Enter or D-pad center
 * calls the ClickListener instead. Subclasses replace the swatch list and grid size in initItems,
 * which the constructors call before init so the cell sizes use the subclass's counts. The bounds
 * rectangle is shared: onSizeChanged fills it with the view's drawing rect, and onDraw reuses it
 * as the moving cell rectangle.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.fenlerel.office.AppResources;

public class SimpleColorPickerView extends View
{
	/**
	 * One swatch. When hasColor is false it is drawn white with a black cross, and _name is the
	 * text read out by accessibility announcements.
	 */
	static class ColorItem
	{

		public int _color;
		public boolean hasColor;
		public String _name;

		ColorItem()
		{
			this._color = 0;
			this.hasColor = false;
			this._name = "";
		}

		ColorItem(int color, boolean hasColor, String name)
		{
			this._color = color;
			this.hasColor = hasColor;
			this._name = name;
		}

		void draw(Canvas canvas, Paint paint, Rect bounds, boolean hasFocus)
		{
			// The inset is a tenth of the shorter side; a 60x40 cell is inset by 4 pixels on each
			// edge.
			int md = bounds.width() / 10;
			if(bounds.width() > bounds.height())
				md = bounds.height() / 10;
			Rect r = new Rect(bounds);
			r.left += md;
			r.top += md;
			r.bottom -= md;
			r.right -= md;

			// The paint is shared by every cell, so flags and shader are reset before each fill.
			paint.setFlags(0);
			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL);
			if(hasColor)
			{
				paint.setColor(this._color);
			}
			else
			{
				paint.setColor(0xFFFFFFFF);
			}
			canvas.drawRect(r, paint);

			paint.setStrokeWidth(2.0f);
			paint.setStyle(Paint.Style.STROKE);
			if(!hasColor)
			{
				paint.setColor(0xFF000000);
				canvas.drawLine(r.left, r.top, r.right, r.bottom, paint);
				canvas.drawLine(r.left, r.bottom, r.right, r.top, paint);
			}

			// The focus frame is four nested one-pixel outlines, stepping inward: white, two
			// yellow, then black.
			if(hasFocus)
			{
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(r, paint);
				r.left += 1;
				r.top += 1;
				r.bottom -= 1;
				r.right -= 1;
				paint.setColor(0xFFFAFF71);
				canvas.drawRect(r, paint);
				r.left += 1;
				r.top += 1;
				r.bottom -= 1;
				r.right -= 1;
				canvas.drawRect(r, paint);
				r.left += 1;
				r.top += 1;
				r.bottom -= 1;
				r.right -= 1;
				paint.setColor(0xFF000000);
				canvas.drawRect(r, paint);
			}
			else
			{
				// Without focus, the outline takes the current paint color: the swatch's own
				// color, or black for a no-color swatch.
				canvas.drawRect(r, paint);
			}
		}


		@Override
		public String toString()
		{
			return _name;
		}

	}

	private Rect bounds = new Rect();
	private Paint paint;
	private int cellWidth;
	private int cellHeight;
	/**
	 * -1 means no selection; getColor and hasSelectedColor test for it.
	 */
	private int selectedIndex = -1;
	/**
	 * Last cell announced on hover, kept so that repeated hover moves over the same cell stay
	 * silent.
	 */
	private int hoverIndex = -1;
	View.AccessibilityDelegate accessibilityDelegate = null;

	protected int rowCount = 4;
	protected int columnCount = 4;
	/**
	 * Sixteen items fill the default 4x4 grid. Index 0 is the no-color entry that selectColor
	 * picks when hasColor is false. getContext() works here because field initializers run after
	 * super(context).
	 */
	protected ColorItem[] colorItems = {
			new ColorItem(0, false, getContext().getString(AppResources.AppStrings.colorNone)),
			new ColorItem(0xFFFFFF00, true, getContext().getString(AppResources.AppStrings.colorYellow)),
			new ColorItem(0xFF00FF00, true, getContext().getString(AppResources.AppStrings.colorBrightGreen)),
			new ColorItem(0xFF00FFFF, true, getContext().getString(AppResources.AppStrings.colorCyan)),
			new ColorItem(0xFFFF00FF, true, getContext().getString(AppResources.AppStrings.colorMagenta)),
			new ColorItem(0xFF0000FF, true, getContext().getString(AppResources.AppStrings.colorBlue)),
			new ColorItem(0xFFFF0000, true, getContext().getString(AppResources.AppStrings.colorRed)),
			new ColorItem(0xFF000080, true, getContext().getString(AppResources.AppStrings.colorDarkBlue)),
			new ColorItem(0xFF008080, true, getContext().getString(AppResources.AppStrings.colorTeal)),
			new ColorItem(0xFF008000, true, getContext().getString(AppResources.AppStrings.colorGreen)),
			new ColorItem(0xFF800080, true, getContext().getString(AppResources.AppStrings.colorPurple)),
			new ColorItem(0xFF800000, true, getContext().getString(AppResources.AppStrings.colorDarkRed)),
			new ColorItem(0xFF808000, true, getContext().getString(AppResources.AppStrings.colorDarkYellow)),
			new ColorItem(0xFF808080, true, getContext().getString(AppResources.AppStrings.colorGray)),
			new ColorItem(0xFFC0C0C0, true, getContext().getString(AppResources.AppStrings.colorSilver)),
			new ColorItem(0xFF000000, true, getContext().getString(AppResources.AppStrings.colorBlack)) };

	private ClickListener clickListener = null;
	private SelectionListener selectionListener = null;

	public SimpleColorPickerView(Context context, int defStyle)
	{
		super(context);
		initItems();
		// Runs after initItems so that cell sizes are divided by any counts a subclass set.
		init();
		setFocusable(true);
	}

	public SimpleColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initItems();
		init();
		setFocusable(true);
	}

	private void selectAt(float x, float y)
	{
		// On a 4x4 grid of 25-pixel cells, a touch at (60,30) gives row 1 and col 2, so index
		// 1*4+2 = 6. Listeners fire only when the index actually changes.
		int row = (int) (y / cellHeight);
		int col = (int) (x / cellWidth);
		if(col < 0 || col >= columnCount)
			return;
		int newIndex = row * rowCount + col;
		if(newIndex < colorItems.length)
		{
			if(selectedIndex != newIndex)
			{
				selectedIndex = newIndex;
				notifySelectionChanged();
			}
		}
	}

	/**
	 * Unlike selectAt, this does not check the column; it returns -1 only when the index falls
	 * past the last item.
	 */
	private int indexAt(float x, float y)
	{
		int row = (int) (y / cellHeight);
		int col = (int) (x / cellWidth);
		int newIndex = row * rowCount + col;
		if(newIndex >= colorItems.length)
			return -1;
		return newIndex;
	}

	private void init()
	{
		paint = new Paint();
		paint.setShader(null);
		// The drawing rect may still be empty at construction; onSizeChanged recomputes these
		// values after layout.
		getDrawingRect(bounds);
		cellWidth = bounds.width() / columnCount;
		cellHeight = bounds.height() / rowCount;
		setupAccessibility();
	}

	private void notifySelectionChanged()
	{
		// The announcement is made only for a real selection. Any exception from the listener is
		// swallowed, so a failing listener cannot break key or touch handling.
		if(selectedIndex >= 0)
			if (accessibilityDelegate != null && (accessibilityDelegate instanceof AccessibilityHelper))
	    	{
	    		((AccessibilityHelper)accessibilityDelegate).announceSelection();
	    	}
		try
		{
			if(selectionListener != null)
			{
				selectionListener.onSelectionChanged();
			}
		}
		catch(Throwable t)
		{
		}
	}

	private boolean moveRight()
	{
		try
		{
			// Stops at the last cell of the current row and at the last item. On 4x4, index 7
			// stays 7. From -1, the row is -1/4 = 0 by truncation, so the selection becomes 0. The
			// method returns true even when nothing moved, so the key is always consumed.
			int row = selectedIndex / rowCount;
			selectedIndex++;
			int colEnd = (row + 1) * rowCount - 1;
			if(selectedIndex > colEnd)
				selectedIndex = colEnd;
			if(selectedIndex >= colorItems.length)
				selectedIndex = colorItems.length - 1;
			notifySelectionChanged();
			invalidate();
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	private boolean moveLeft()
	{
		try
		{
			// Stops at the first cell of the row. On 4x4, index 4 stays 4. From -1, the index
			// drops to -2 and is clamped to 0.
			int row = selectedIndex / rowCount;
			selectedIndex--;
			int colStart = row * rowCount;
			if(selectedIndex < colStart)
				selectedIndex = colStart;
			if(selectedIndex < 0)
				selectedIndex = 0;
			notifySelectionChanged();
			invalidate();
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	private boolean moveUp()
	{
		try
		{
			// Returns false on the top row, e.g. 2-4 = -2, so onKeyDown passes the key to super.
			int idx = selectedIndex - rowCount;
			if(idx >= 0)
			{
				selectedIndex = idx;
				notifySelectionChanged();
				invalidate();
				return true;
			}
		}
		catch(Throwable t)
		{
		}
		return false;
	}

	private boolean moveDown()
	{
		try
		{
			// On 4x4, 13+4 = 17 is past the end, so the method returns false. From -1 it selects
			// 3.
			int idx = selectedIndex + rowCount;
			if(idx < colorItems.length)
			{
				selectedIndex = idx;
				notifySelectionChanged();
				invalidate();
				return true;
			}
		}
		catch(Throwable t)
		{
		}
		return false;
	}

	public void setClickListener(ClickListener cl)
	{
		this.clickListener = cl;
	}

	public void setSelectionListener(SelectionListener sl)
	{
		this.selectionListener = sl;
	}

	public void selectColor(int color, boolean hasColor)
	{
		// Picks the first colored item whose value matches, or -1 if none matches. It neither
		// notifies listeners nor invalidates the view.
		if(hasColor)
		{
			selectedIndex = -1;
			for(int i = 0, c = colorItems.length; i < c; i++)
			{
				if(this.colorItems[i].hasColor && this.colorItems[i]._color == color)
				{
					selectedIndex = i;
					break;
				}
			}
		}
		else
			selectedIndex = 0;
	}

	public int getColor()
	{
		try
		{
			// Returns -1 when nothing is selected, and 0 for the no-color entry.
			return selectedIndex >= 0 ? colorItems[selectedIndex]._color : -1;
		}
		catch(Throwable t)
		{
		}
		return -1;
	}

	/**
	 * Hook for subclasses to replace colorItems, rowCount and columnCount before init runs.
	 */
	protected void initItems()
	{
	}

	public boolean hasSelectedColor()
	{
		if(selectedIndex < 0)
			return false;
		// False both for no selection and for an item without a color.
		return colorItems[selectedIndex].hasColor;
	}
	
	public void setupAccessibility()
	{
    	// AccessibilityDelegate needs API level 14. An existing delegate is reused.
    	if (Build.VERSION.SDK_INT >= 14)
    	{ 
			if (accessibilityDelegate == null)
				accessibilityDelegate = new AccessibilityHelper(this);
			this.setAccessibilityDelegate(accessibilityDelegate);
    	}
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		Rect r = bounds;
		r.left = 0;
		r.top = 0;
		r.right = r.left + cellWidth;
		r.bottom = r.top + cellHeight;
		// Walks the items left to right and wraps to the next row after every columnCount items.
		// Integer cell sizes leave any remainder unused: a width of 103 gives 25-pixel cells and 3
		// spare pixels.
		for(int i = 0, c = colorItems.length; i < c; i++)
		{
			colorItems[i].draw(canvas, paint, r, i == selectedIndex);
			if((i + 1) % columnCount == 0)
			{
				r.left = 0;
				r.top += cellHeight;
				r.right = r.left + cellWidth;
				r.bottom = r.top + cellHeight;
			}
			else
			{
				r.left += cellWidth;
				r.right = r.left + cellWidth;
			}
		}
	}

	@Override
	public boolean onHoverEvent(MotionEvent event)
	{
		boolean result = super.onHoverEvent(event);
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
            int idx = indexAt(event.getX(), event.getY());
            // hoverIndex starts at -1, so a first hover over cell 0 is announced too.
            if ((idx >= 0) && (hoverIndex != idx))
	    	{
            	if (accessibilityDelegate != null && (accessibilityDelegate instanceof AccessibilityHelper)) 
            	{
            		// hoverIndex changes only when the helper exists, because announceHover reads
            		// the name at hoverIndex.
            		hoverIndex = idx;
            		((AccessibilityHelper)accessibilityDelegate).announceHover();
            	}
	    	}
				break;
		}
		
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// The key is consumed even with no listener set.
				handled = true;
				if(clickListener != null)
					clickListener.onClick2();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = moveLeft();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = moveRight();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = moveUp();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = moveDown();
				break;
		}

		if(!handled)
			return super.onKeyDown(keyCode, event);
		else
			return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the full offered size under EXACTLY and AT_MOST, and 100 pixels when unspecified.
		int w = 100, h = 100;
		switch(MeasureSpec.getMode(widthMeasureSpec))
		{
			case MeasureSpec.EXACTLY:
				w = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
				w = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				w = 100;
				break;
			default:
				w = 0;
		}
		switch(MeasureSpec.getMode(heightMeasureSpec))
		{
			case MeasureSpec.EXACTLY:
				h = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
				h = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				h = 100;
				break;
			default:
				h = 0;
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		getDrawingRect(bounds);
		cellWidth = bounds.width() / columnCount;
		cellHeight = bounds.height() / rowCount;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				selectAt(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				selectAt(x, y);
				invalidate();
				break;
		}
		// Always true, so the view keeps receiving MOVE events and dragging changes the selection.
		// Touch never calls the ClickListener.
		return true;
	}

	public static interface ClickListener
	{
		public void onClick2();
	}

	public static interface SelectionListener
	{
		public void onSelectionChanged();
	}

	public void setSelection(int index)
	{
		// Selects without notifying any listener.
		selectedIndex = index;
		invalidate();
	}

	/**
	 * Sends TYPE_VIEW_FOCUSED events whose text and content description hold a formatted string
	 * naming the hovered or selected color.
	 */
	public class AccessibilityHelper extends View.AccessibilityDelegate {
		private View hostView = null;
		private AccessibilityManager accessibilityManager;
		
		public AccessibilityHelper(View forView)
		{
			hostView = forView;
			accessibilityManager = (AccessibilityManager)hostView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE); 
		}
		
		public boolean isEnabled()
		{
			// Returns false when there is no accessibility manager, so nothing is announced.
			if (accessibilityManager == null)
				return false;
			return accessibilityManager.isEnabled();
		}

		public void announceHover() 
		{
			if (isEnabled())
			{
	            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	            String text = hostView.getContext().getResources().getString(AppResources.AppStrings.colorHoverAnnouncement, colorItems[hoverIndex]._name);
	            event.getText().add(text);
	            event.setContentDescription(text);
	            sendAccessibilityEventUnchecked(hostView, event);
			}
		}
		
		
		public void announceSelection() 
		{
			if (isEnabled())
			{
	            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	            String text = hostView.getContext().getResources().getString(AppResources.AppStrings.colorSelectedAnnouncement, colorItems[selectedIndex]._name);
	            event.getText().add(text);
	            event.setContentDescription(text);
	            sendAccessibilityEventUnchecked(hostView, event);
			}
		}

    	@Override
		public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) 
		{
    		// Events without a content description get the default setup. The announce events here
    		// only get their source, class, package and enabled state filled in.
    		if (event.getContentDescription() == null)
    		{
    			super.onInitializeAccessibilityEvent(host, event);
    			return;
    		}
    		
    		event.setSource(host);    		
    		event.setClassName(host.getClass().getName());
    		event.setPackageName(host.getContext().getPackageName());
    		event.setEnabled(host.isEnabled());
		}  
    	
		
	}
		  
	
}
