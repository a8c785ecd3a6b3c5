/*
 * Shows a horizontally scrollable strip of tappable chips for the formula being edited. In
 * function mode the strip holds the function name, then its parameters in parentheses. In token
 * mode it holds the operands and operators of a plain formula. setFormula rebuilds the items list
 * from a ParseGroup tree and the formula text and measures each item, then layoutItems places them
 * left to right. onDraw paints the items shifted by _scrollX and a names button pinned to the
 * right edge. Touch handling selects an item on down and activates it on up, which reaches the
 * NavigatorListener through onNavigatorItemChanged. Parameter chips also register colored
 * selections in a SelectionStore.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.SelectionStore;
import com.fenlerel.office.excel.ui.FormulaParseTree.ParseGroup;
import com.fenlerel.office.excel.ui.FormulaParseTree.ParseSpan;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.util.IntHolder;

import java.util.ArrayList;
import java.util.Locale;

public class FunctionNavigator extends BaseSheetView implements NavigatorItemListener
{
	/** The name of the function to parse. */
	private String functionName = null;
	
	/** The parsed function description. */
	private org.apache.poi.hssf.record.formula.b.b parsedFunction = null;
	
	/** Paint that draws the texts */
	private TextPaint textPaint = new TextPaint();
	/**
	 * Shared by item frames and the names-button strip, so shader, style, color and stroke width
	 * are set before each use and restored where other draws rely on them.
	 */
	private Paint fillPaint = new Paint();
	
	/** The gradient of the names button */
	protected LinearGradient buttonGradient = null;
	
	/** Some scaling. */
	protected ScreenMetrics scaler = null;
	/**
	 * These defaults are replaced in init by values from ScreenMetrics; they remain only if that
	 * scaling throws.
	 */
	protected float textSize = 12.0F;
	protected float smallTextSize = 7.0F;
	protected float verticalPadding = 2.0F; 
	protected float horizontalPadding = 4.0F;
	protected int itemGap = 2; // space between items in navigator
	
	/** Temporary drawing rects. */
	protected Rect drawingRect = new Rect();
	/**
	 * Scratch rect for the gradient strip left of the names button, rebuilt from the clip rect on
	 * every onDraw.
	 */
	protected Rect buttonRect = new Rect();
	
	/** The active sheet index for the items. */
	private int activeSheet = -1;
	
	/** Space before the first parameter or function item. */
	private int spaceBefore = 39;
	
	/** Maximum scrolling. */
	private int maxScrollX = 0;
	
	/** The items in the navigator */
	protected ArrayList<NavItem> items = new ArrayList<NavItem>();
	
	/** The currently selected item. */
	protected NavItem selectedItem = null;
	
	/** The click listener */
	protected NavigatorListener listener = null;
	
	/** The left edge gradient */
	protected LinearGradient edgeGradient = null;
	
	/** Whether the last token item is plain text. */
	private boolean endsWithText = false;
	
	/** Last touched coordinates. */
	private int downX = 0;
	private int downY = 0;
	
	/** Number of pixels to travel from the down position for a move to be a scroll,
	 * instead of a click. */
	protected int touchSlop = 2;
	
	/** Temporary clipping rect. */
	private Rect clipRect = new Rect();
	
	/** Flag whether the formula is truncated or not. */
	private boolean truncated = false;
	
	/** The names button */
	private NameButton namesButton = null;
	
	/** Screen location buffer for the names popup. */
	private int[] screenLocation = new int[2];

	// -------------------------------------------------------------------------
	
	public FunctionNavigator(Context context)
	{
		super(context);
		init(context);
	}
	
	public FunctionNavigator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context context)
	{
		// Starting from null means any failure in loadNamesButton leaves the view without a names
		// button rather than with a stale one.
		namesButton = null;
		
		try
		{
			// Update the metric
			scaler = new ScreenMetrics(context);
			// Each metric goes through scaleWithZoom at zoom 100. The scaled base values differ
			// from the field defaults (padding 3 vs 4, gap 1 vs 2, slop 5 vs 2).
			textSize = scaler.scaleWithZoom(12, 100);
			smallTextSize = scaler.scaleWithZoom(7, 100);
			verticalPadding = scaler.scaleWithZoom(2, 100);
			horizontalPadding = scaler.scaleWithZoom(3, 100);
			itemGap = scaler.scaleWithZoom(1, 100);
			touchSlop = scaler.scaleWithZoom(5, 100);
		}
		catch(Throwable t)
		{
		}
		
		// Set up the paints
		textPaint.setAntiAlias(true);
		// The text size must be set before loadNamesButton, because the button width is measured
		// with this paint.
		textPaint.setTextSize(textSize);
		textPaint.setColor(-15658735);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Runs before the names button exists and usually before the view has a size, so the
		// gradients are rebuilt in onSizeChanged.
		updateGradients();
		loadNamesButton(context);
	}
	
	protected void loadNamesButton(Context context)
	{
		try
		{
			// If the string is null, namesButton stays null and the measure call throws. The catch
			// then keeps the button null.
			String buttonText = context.getString(AppResources.StringIds.excel_names);
			if(buttonText != null)
				namesButton = new NameButton(buttonText);
			namesButton.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
		}
		catch(Throwable t)
		{
			namesButton = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)	
	{
		try
		{
			boolean result = false;
			
			if(event != null)
			{
				// Masking drops the pointer-index bits, so secondary-pointer variants map to the
				// same base action codes.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int y = (int)event.getY();
				int x = (int)event.getX();
				
				switch(action)
				{
				case MotionEvent.ACTION_DOWN:
					// Only downX is used later, by isBeyondTouchSlop.
					downX = x;
					downY = y;
					// Clears any pressed state left from an earlier gesture before this gesture is
					// hit-tested.
					if(namesButton != null)
						namesButton.setSelected(false);
					getDrawingRect(drawingRect);
					
					// Touched inside drawing rect
					if(drawingRect.contains(x,y))
					{
						// The names button bounds are fixed to the view and do not scroll, so x is
						// tested without _scrollX. Items are laid out in content coordinates, so
						// selectItemAt adds _scrollX.
						if(isOnNamesButton(x,y))
						{
							namesButton.setSelected(true);
							invalidate();
						}
						else
						{
							// The old selection is dropped and the listener told NONE before the
							// hit test. A down on empty space or on a text item therefore leaves
							// nothing selected.
							if(selectedItem != null)
								selectedItem.state = NavItem.STATE_NORMAL;
							selectedItem = null;
							if(listener != null)
								listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
							selectItemAt(x+_scrollX,y);
						}
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					// While the names button is pressed, moves are not handled here and fall
					// through to super.onTouchEvent.
					if((namesButton != null) && (namesButton.isSelected()))
					{ // Nothing to do
					}
					else
					{
						// Check if an operation should be taken
						if(selectedItem != null)
						{
							// Past the slop the selection is dropped and result stays false, so
							// the move goes to super.onTouchEvent. Example: slop 5, down at x=100,
							// move to x=106 gives |dx|=6 > 5.
							if(isBeyondTouchSlop(x,y))
							{ // Finger moved away from the down coordinate, so let other guys
							  // process the event!
								selectedItem.state = NavItem.STATE_NORMAL;
								invalidate();
								selectedItem = null;
								if(listener != null)
									listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
							}
							else if(!selectedItem.contains(_scrollX+x, y))
							{
								selectedItem.state = NavItem.STATE_NORMAL;
								invalidate();
								selectedItem = null;
								if(listener != null)
									listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
								result = true;
							}
							else
								result = true;
						}
					}
					break;
					
				case MotionEvent.ACTION_UP:
					if((namesButton != null) && (namesButton.isSelected()))
					{
						// The popup opens only if the finger is released still over the button
						// that was pressed on down.
						if(isOnNamesButton(x,y))
							showNamesPopup();
						namesButton.setSelected(false);
						postInvalidate();
					}
					// Check if we're still on the selected button
					if((selectedItem != null) && (selectedItem.contains(x+_scrollX,y)))
					{
						selectedItem.activate();
						if(listener != null)
							listener.onSelectionChanged(selectedItem.paramIndex);
						postInvalidate();
						result = true;
					}
					break;
					
				case MotionEvent.ACTION_CANCEL:
					if((namesButton != null) && (namesButton.isSelected()))
					{
						// The names button was selected, change the state
						namesButton.setSelected(false);
						postInvalidate();
					}
					
					if(selectedItem != null)
					{
						selectedItem.state = NavItem.STATE_NORMAL;
						postInvalidate();
						selectedItem = null;
						if(listener != null)
							listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
						result = true;
					}
					break;
				}
				
				// Events not consumed by the cases above go to the base view. A null event returns
				// false without reaching super.
				if(result)
					result = true;
				else
					result = super.onTouchEvent(event);
			}
			
			return result;
		}
		catch(Throwable t)
		{
			// Pass the event automatically
			return super.onTouchEvent(event);
		}
	}
	
	public void setActiveSheet(int newActiveSheet)
	{
		activeSheet = newActiveSheet;
	}
	
	private boolean isBeyondTouchSlop(int x, int y)
	{
		// Only the horizontal distance counts, and the test is strict. A move exactly touchSlop
		// pixels away is still inside the slop.
		int dx = downX - x;
		int absDx = (dx < 0) ? -dx : dx;
		
		if(touchSlop < absDx)
			return true;
		else
			return false;
	}
	
	private boolean isOnNamesButton(int x, int y)
	{
		return (namesButton == null)
				? false
				: namesButton.contains(x, y);
	}
	
	/**
	 * x must already be in content coordinates (touch x plus _scrollX). The first item whose
	 * bounds contain the point wins. A hit on a TYPE_TEXT item ends the search without selecting
	 * anything. All other types, including the spacer, can be selected.
	 */
	private void selectItemAt(int x, int y)
	{
		if(items == null)
			return;
		int count = items.size();
		if(count <= 0)
			return;
		
		for(int s = 0; s < count; s++)
		{
			NavItem navItem = items.get(s);
			if(navItem == null)
				continue;
			if(navItem.contains(x, y))
			{ // Touched this item
				if(navItem._type != NavItem.TYPE_TEXT)
				{
					selectedItem = navItem;
					selectedItem.state = NavItem.STATE_SELECTED;
					if(listener != null)
						listener.onSelectionChanged(selectedItem.paramIndex);
					invalidate();
				}
				return;
			}
		}
	}
	
	@Override protected void onDraw(Canvas canvas)
	{
		final int restoreCount = canvas.save();
		
		try
		{
			// Items not yet loaded
			if(items == null)
				return;
			
			// Set the clip rect
			getDrawingRect(clipRect);
			// REPLACE discards any clip inherited from the parent, so only the view's own drawing
			// rect limits the items.
			canvas.clipRect(clipRect, Region.Op.REPLACE);
			
			// Draw the items
			int count = items.size();
			// Reset on each frame because the names button below draws with smallTextSize.
			textPaint.setTextSize(textSize);
			for(int s = 0; s < count; s++)
			{
				NavItem item = items.get(s);
				if(item == null)
					continue;
				
				// Each item subtracts _scrollX from its stored bounds. drawingRect is passed only
				// as scratch for text measurement.
				item.drawItem(canvas, textPaint, fillPaint,
					horizontalPadding, verticalPadding, drawingRect,
					edgeGradient, _scrollX);
			}
			
			// Draw the Names button
			if(namesButton != null)
			{
				// Fills a square as tall as the view just left of the names button with
				// buttonGradient, over items scrolled beneath it. Example: clip right 480, height
				// 30, button width 60 gives 390..420.
				Shader prevShader = fillPaint.getShader();
				fillPaint.setShader(buttonGradient);
				fillPaint.setColor(-2171170);
				buttonRect.top = clipRect.top;
				buttonRect.bottom = clipRect.bottom;
				buttonRect.right = clipRect.right - namesButton.getWidth();
				buttonRect.left = buttonRect.right - clipRect.height();
				fillPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(buttonRect, fillPaint);
				// The previous shader is put back so later frame fills are not painted with the
				// button gradient.
				fillPaint.setShader(prevShader);
				
				textPaint.setTextSize(smallTextSize);
				namesButton.draw(canvas, textPaint, fillPaint,
					horizontalPadding, verticalPadding, drawingRect);
				textPaint.setTextSize(textSize);
			}
		}
		catch(Throwable t)
		{
		}
		
		canvas.restoreToCount(restoreCount);
	}
	
	// -------------------------------------------------------------------------
	
	public void clear()
	{
		// _scrollX and endsWithText are not reset here; setFormula handles both.
		truncated = false;
		parsedFunction = null;
		functionName = null;
		items.clear();
		maxScrollX = 0;
	}
	
	public void setFormula(String name, ParseGroup group, String text,
		SelectionStore selections, boolean invokeClear)
	{
		try
		{
			// With invokeClear false the horizontal scroll survives the rebuild, so the strip does
			// not jump while the same formula is edited.
			if(invokeClear)
				_scrollX = 0; // otherwise the previous scroll is kept
			endsWithText = false;
			clear();
			// Every rebuilt list starts with a spacer of spaceBefore pixels, so content begins
			// that far right of the left edge. setSpaceBefore only takes effect at the next
			// setFormula.
			NavItem spaceItem = new FunctionNavigator.SpacerItem(spaceBefore);
			spaceItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(spaceItem);
			functionName = name;
			
			// A null name selects token mode: the formula's operands and operators become items
			// instead of a function signature.
			if(functionName == null)
				addTokenItems(group, text, selections);
			else
			{
				// Locale.ROOT keeps the upper-casing independent of the device locale, for example
				// the Turkish dotted and dotless i.
				functionName = functionName.toUpperCase(Locale.ROOT);
				// If rz returns null, addFunctionItems adds nothing and the strip holds only the
				// spacer.
				parsedFunction = org.apache.poi.hssf.record.formula.b.d.rz(functionName);
				addFunctionItems(group, text, selections);
			}
		
			// Layout runs only after every item is measured, since positions add up the widths in
			// order.
			layoutItems();
		}
		catch(Throwable t)
		{
			// Any failure empties the list, including the spacer, so nothing half-built is drawn.
			clear();
		}
	}
	
	private void addFunctionItems(ParseGroup group, String text,
		SelectionStore selStore)
	{
		if(parsedFunction == null)
			return;
		// Without a name, no name button or parentheses are added and the parameters appear alone.
		String funcName = parsedFunction.getName();
		if(funcName != null)
		{ // Add the function name
			NavItem nameItem = new NavItem(funcName, NavItem.TYPE_BUTTON);
			nameItem.setColor(-3750202);
			nameItem.setBorderColor(-5789785);
			// Routing clicks to this view sends the name button to onNameClicked through
			// onNavigatorItemChanged.
			nameItem.setClickListener(this);
			nameItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(nameItem);
			
			// Add an open parentheses item
			NavItem openItem = new NavItem("(", NavItem.TYPE_TEXT);
			openItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(openItem);
			
			// Add the parameter items
			this.addParameterItems(group, text, selStore);
			
			// Add a close parentheses item
			NavItem closeItem = new NavItem(")", NavItem.TYPE_TEXT);
			closeItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(closeItem);
		}
		else // Only parameters
			this.addParameterItems(group, text, selStore);
	}
	
	private boolean isListKeyword(String arg)
	{
		// Matches exactly "list", case-sensitive, with an optional leading '[' and trailing ']'.
		// "[list]" gives start 1, end 5, length 4, so it matches; "list]" matches too; "LIST" and
		// "lists" do not.
		if((arg == null) || (arg.length() == 0))
			return false;
		String listString = "list";
		int listLength = listString.length();
		int start = 0;
		int end = arg.length();
		
		if(arg.charAt(0) == '[')
			start = 1;
		if(arg.charAt(end-1) == ']')
			end--;
		if(end-start != listLength)
			return false;
			
		for(int s = start; s < end; s++)
		{
			if(arg.charAt(s) != listString.charAt(s-start))
				return false;
		}
		
		return true;
	}
	
	private int countArguments(String text)
	{
		// Counts commas, so a list of n arguments gives n-1. For example "a,b,c" gives 2 and null
		// gives 0.
		int result = 0;
		if(text == null)
			return result;
		int len = text.length();
		
		for(int pos = 0; pos < len; pos++)
		{
			if(text.charAt(pos) == ',')
				result++;
		}
		
		return result;
	}
	
	protected void addParameterItems(ParseGroup group, String text,
		SelectionStore selStore)
	{
		// The text from bNh is treated as a comma-separated parameter list. A leading '(' and a
		// trailing ')' are stripped independently, so "(a,b)" and "(a,b" both become "a,b".
		String parmsText = parsedFunction.bNh();
		if(parmsText != null)
		{
		    int len = parmsText.length();
		    if(len <= 0)
		        return;
		    boolean hasParens = false;
		    int start = 0;
		    int end = parmsText.length();
	        if(parmsText.charAt(start) == '(')
	        {
	            start = 1;
	            hasParens = true;
	        }
	        if(parmsText.charAt(end-1) == ')')
	        {
	            end = end-1;
	            hasParens = true;
	        }
	        if(hasParens)
	        {
		        parmsText = parmsText.substring(start, end);
		        len = parmsText.length();
	        }
		    
	        // Type 2 is the parameter list, type 3 an operand
	        ParseGroup parmList = null;
	        if(group != null)
	        	parmList = (ParseGroup)group.findChildOfType(2);
	        int listSize = 0;
	        // listSize is how many typed operands the list keyword absorbs. Example: signature
	        // "number1,[list]" (1 comma) with SUM(A1,B2,C3) (3 operands) gives 3-1 = 2, so B2 and
	        // C3 are shown for the list. A zero or negative value shows none.
	        if(parmList != null)
	        	listSize = parmList.countChildrenOfType(3) -
	        		countArguments(parmsText);
		    
		    IntHolder holder = new IntHolder();
			String name = extractArgument(parmsText, 0, len, holder);
			int paramCount = 0;
			boolean hasPred = false;
			while(name != null)
			{
				// Add a comma from the previous argument
				if(hasPred)
				{ // Add a separator item
					NavItem separator = new NavItem(",", NavItem.TYPE_TEXT);
					separator.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					items.add(separator);
				}
				
				// Parameter is a 'LIST' keyword
				if(isListKeyword(name))
				{
					int listCount = 0;
					for(listCount = 0; listCount < listSize; listCount++)
					{
						// The span index continues from the fixed parameters before the list, so
						// each list entry shows the operand the user actually typed at that
						// position.
						ParseSpan span = parmList.findNthChildOfType(paramCount+listCount, 3);
						if(span != null)
						{
							// Span ends are inclusive, hence the +1 for substring.
							String newName = text.substring(span._start, span._end+1);
							NavItem newItem = new NavItem(newName, NavItem.TYPE_PARAM);
							newItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
							int color = paramColor(paramCount+listCount);
							newItem.setColor(color);
							int borderColor = borderColorFor(color);
							newItem.setBorderColor(borderColor);
							newItem.setClickListener(this);
							resolveParamSelection(newItem, paramCount+listCount,
								color, borderColor,
								selStore, parmList, text);
							items.add(newItem);
							
							// Add a separator
							NavItem separator = new NavItem(",", NavItem.TYPE_TEXT);
							separator.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
							items.add(separator);
						}
					}
					NavItem ellipsis = new NavItem("...", NavItem.TYPE_ELLIPSIS);
					ellipsis.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
						
					ellipsis.setColor(-3750202);
					ellipsis.setBorderColor(-5789785);
					items.add(ellipsis);
					ellipsis.setClickListener(this);
					// Advancing past the absorbed operands keeps later parameters aligned with
					// their spans and gives them the next palette colors.
					paramCount += listCount;
					// Set once any list keyword is expanded; exposed through isTruncated.
					truncated = true;
				}
				else
				{
					// A fixed parameter shows the signature's argument name. Its selection is
					// still resolved from the typed operand at the same index.
					NavItem newItem = new NavItem(name, NavItem.TYPE_PARAM);
					newItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					int color = paramColor(paramCount);
					newItem.setColor(color);
					int borderColor = borderColorFor(color);
					newItem.setBorderColor(borderColor);
					newItem.setClickListener(this);
					resolveParamSelection(newItem, paramCount,
						color, borderColor,
						selStore, parmList, text);
					items.add(newItem);
					paramCount++;
				}
				
				// holder._value was left just past the comma that ended the previous name; it
				// equals len when the text is used up, which ends the loop.
				name = extractArgument(parmsText, holder._value, len, holder);
				hasPred = true;
			}
		}
		
	}
	
	protected void onParamSelected(int index, String color, SelectionStore selStore)
	{
		// index counts only TYPE_PARAM items, from 0. Only an item with a registered selection
		// (paramIndex >= 0) updates the store.
		if((selStore == null) || (items == null))
			return;
		int count = items.size();
		int index2 = -1;
		for(int s = 0; s < count; s++)
		{
			NavItem item = items.get(s);
			if((item == null) || (item._type != NavItem.TYPE_PARAM))
				continue;
			index2++;
			if(index2 == index)
			{
				if(item.paramIndex >= 0)
					selStore.setSelectionAt(item.paramIndex, color, activeSheet);
				return;
			}
		}
	}
	
	private void resolveParamSelection(NavItem navItem, int paramIndex,
		int color, int borderColor,
		SelectionStore selStore, ParseGroup parmList, String text)
	{
		// Without a parameter list, store or text there is nothing to register, and the item keeps
		// PARAM_INDEX_NONE.
		if((parmList == null) || (selStore == null) ||
			(text == null) || (navItem == null))
			return;
		
		try
		{
			// The nth type-3 operand is the typed reference for this parameter. The substring
			// range uses the inclusive end, and bad ranges are swallowed by the catch.
			ParseSpan parmSpan = parmList.findNthChildOfType(paramIndex, 3);
			if(parmSpan == null)
				return;
			String reference = text.substring(parmSpan._start, parmSpan._end+1);
			int selIndex = selStore.addSelection(reference,
				toTranslucent(color), toTranslucent(borderColor),
				activeSheet);
			// Only a non-negative index from the store is kept, so the item's index stays NONE
			// when registration is refused.
			if(selIndex >= 0)
				navItem.paramIndex = selIndex;
		}
		catch(Throwable t)
		{
		}
	}
	
	public int getNewParamColor()
	{
		// Returns the palette color the next parameter would get. With 3 param items it returns
		// paramColor(3).
		int count = 0;
		if(items != null)
		{
			int itemCount = items.size();
			for(int s = 0; s < itemCount; s++)
			{
				NavItem item = items.get(s);
				if((item != null) && (item._type == NavItem.TYPE_PARAM))
					count++;
			}
		}
		return paramColor(count);
	}
	
	public static int borderColorFor(int color)
	{
		int result = 0;
		
		// Four of the palette colors from paramColor map to a paired border color. Everything else
		// falls to the default, including paramColor(0)'s color and any color not from the
		// palette.
		switch(color)
		{
		case -7739278:
			result = -10761153;
			break;
		case -12916:
			result = -18340;
			break;
		case -33322:
			result = -48957;
			break;
		case -16728843:
			result = -16736819;
			break;
		default:
			result = -1845955;
			break;
		}
		return result;
	}
	
	protected void addTokenItems(ParseGroup group, String text,
		SelectionStore selStore)
	{
		// Both the text and the group are needed; without either, the strip keeps just the spacer.
		if((text == null) || (group == null))
			return;
		
		// Find the parameter list (type 2)
		ParseGroup parmList = (ParseGroup)group.findChildOfType(2);
		NavItem lastItem = null;
		
		// With no parameter list, the whole group becomes one button capped at 6 characters.
		// Example: _start 0, _end 9 gives end 10; 10 > 6, so text[0,6) plus "..." is shown.
		// Exactly 6 characters are kept whole.
		if(parmList == null)
		{ // No parameter list: show the (shortened) text as a single button
			int end = group._end+1;
			String newText = null;
			boolean add = false;
			if(end - group._start > 6)
			{
				end = group._start + 6;
				add = true;
			}
			
			newText = text.substring(group._start, end);
			if(add)
				newText += "...";
			
			NavItem newItem = new NavItem(newText, NavItem.TYPE_BUTTON);
			newItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			newItem.setColor(-3750202);
			newItem.setBorderColor(-5789785);
			newItem.setClickListener(this);
				
			items.add(newItem);
		}
		else
		{
			int parmCount = 0;
			int count = parmList.getChildCount();
			for(int s = 0; s < count; s++)
			{
				ParseSpan span = parmList.getChild(s);
				if(span == null)
					continue;
				// Type 3 spans are operands and type 0 spans are operators. All other child types
				// are skipped.
				if(span._type == 3)
				{ // Operand
					String newText = null;
					boolean add = false;
					int end = span._end+1;
					
					// Shorten long operands
					if(end - span._start > 6)
					{
						add = true;
						end = span._start + 6;
					}
					
					newText = text.substring(span._start, end);
					if(add)
						newText += "...";
					
					lastItem = new NavItem(newText, NavItem.TYPE_PARAM);
					lastItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					int color = paramColor(parmCount);
					lastItem.setColor(color);
					int borderColor = borderColorFor(color);
					lastItem.setBorderColor(borderColor);
					lastItem.setClickListener(this);
					resolveParamSelection(lastItem, parmCount,
						color, borderColor,
						selStore, parmList, text);
					items.add(lastItem);
					parmCount++;
				}
				else if(span._type == 0)
				{ // Operators
					String newText = text.substring(span._start, span._end+1);
					lastItem = new NavItem(newText, NavItem.TYPE_TEXT);
					lastItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					items.add(lastItem);
				}
			}
			
			// Records whether the formula ends in an operator, which hasTrailingText reports.
			if((lastItem != null) &&(lastItem._type == NavItem.TYPE_TEXT))
				endsWithText = true;
		}
	}
	
	public int paramColor(int paramCount)
	{
		int result = -3218;
		
		// The palette repeats every five parameters, for example paramColor(7) uses case 2. A
		// negative count gives a negative remainder, matches no case and keeps the first color.
		switch(paramCount % 5)
		{
		case 0:
			result = -3218;
			break;
		case 1:
			result = -7739278;
			break;
		case 2:
			result = -12916;
			break;
		case 3:
			result = -33322;
			break;
		case 4:
			result = -16728843;
			break;
		}
		
		return result;
	}
	
	public static int toTranslucent(int color)
	{
		// The RGB bits are kept and the alpha byte is ANDed with 0x90. An opaque 0xFF alpha
		// becomes 0x90; a lower alpha keeps only its bits shared with 0x90.
		return color & 0x90ffffff;
	}
	
	private String extractArgument(String parmsText, int startSearch, int len,
		IntHolder nextHolder)
	{
		String result = null;
		// Pre-setting the next position to len means every null return below ends the caller's
		// loop.
		nextHolder._value = len;
		
		if(startSearch >= len)
			return result; // nothing to do
		
		// Search for the first comma
		boolean inList = false;
		int pos = startSearch;
		int start = -1;
		int end = -1;
		// Leading commas and whitespace are skipped and '[' is dropped. The name starts at the
		// first other character and ends at the next comma, or at ']' once a '[' was seen, or at
		// len. Example: "value1, [value2]" yields "value1" with next 7, then "value2" with next
		// 16, then null.
		for(; pos < len; pos++)
		{
			char ch = parmsText.charAt(pos);
			if(ch == ',')
			{ // Advance to the next parameter
				if(start >= 0)
				{
					if(end < 0)
						end = pos;
					break;
				}
				continue;
			}
			if(ch == '[')
			{
				inList = true;
				continue;
			}
			if(ch == ']')
			{ // The closing bracket of an optional argument ends it
				if(inList)
					end = pos;
				continue;
			}
			if(Character.isWhitespace(ch))
				continue; // Skip whitespace
			if(start < 0)
				start = pos;
		}
		
		// Nothing to do!
		if(start < 0)
			return result;
		
		// Steps past the terminating comma. When the scan ran off the end, the position is clamped
		// to len.
		if(pos >= len)
			pos = len;
		else
			pos++;
		nextHolder._value = pos;
		if(end < 0)
			end = len;
		result = parmsText.substring(start, end);
		return result;
	}
	
	protected void showNamesPopup()
	{
		if(namesButton == null)
			return;
		
		try
		{
			// The click sound plays even when no listener will show the popup.
			playSoundEffect(SoundEffectConstants.CLICK);
			
			if(listener != null)
			{
				// The popup anchor is the names button's bottom-right corner in screen
				// coordinates; its width is the button's width. If the button was never laid out,
				// its bounds are null and the catch swallows the failure.
				screenLocation[0] = 0;
				screenLocation[1] = 0;
				getLocationOnScreen(screenLocation);
				int x = screenLocation[0];
				int y = screenLocation[1];
				x += namesButton.bounds.right;
				y += namesButton.bounds.bottom;
				listener.showPopup(x, y, namesButton._width);
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	// -------------------------------------------------------------------------
	// -- NavigatorItemListener ----------------------------------------------
	
	@Override
	public void	onNavigatorItemChanged(NavItem item)
	{
		if((listener == null) || (item == null))
			return;
		
		try
		{
			playSoundEffect(SoundEffectConstants.CLICK);
			// Both the function name and a token-mode formula button are TYPE_BUTTON and report
			// onNameClicked. The spacer never arrives here because its activate does nothing.
			if(item._type == NavItem.TYPE_BUTTON)
				listener.onNameClicked();
			else if(item._type == NavItem.TYPE_ELLIPSIS)
				listener.onEllipsisClicked();
			else
			{
				// The listener gets the param's position among param items, its fill color, and
				// its SelectionStore index (or NONE).
				int paramIndex = this.paramIndexOf(item);
				if(paramIndex >= 0)
					listener.onParamClicked(paramIndex, item._color, item.paramIndex);
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	protected int paramIndexOf(NavItem item)
	{
		if(item == null)
			return -1;
		
		// Counts TYPE_PARAM items up to and including the target, giving a zero-based position
		// among param items. An item not in the list yields -1.
		int result = -1;
		if(items != null)
		{
			int count = items.size();
			for(int s = 0; s < count; s++)
			{
				NavItem sItem = items.get(s);
				if(sItem != null)
				{
					if(sItem._type == NavItem.TYPE_PARAM)
						result++;
				}
				if(sItem == item)
					return result;
			}
		}
		
		return -1;
	}
	
	// -------------------------------------------------------------------------
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Both layout and gradients are computed from the drawing rect, so both are redone
		// whenever the size changes.
		layoutItems();
		updateGradients();
	}
	
	protected void layoutItems()
	{
		// The names button is placed first so its width can be reserved in maxScrollX.
		layoutNamesButton();
		maxScrollX = 0;
		if(items == null)
			return;
		
		// Get the centers on Y axis
		int count = items.size();
		getDrawingRect(drawingRect);
		int x = drawingRect.left;
		int y = drawingRect.top;
		int height = drawingRect.height();
		
		for(int s = 0; s < count; s++)
		{
			NavItem item = items.get(s);
			if(item == null)
				continue;
			
			// Move the item
			item.setPosition(x, (height - item.getHeight())/2 + y);
			
			// Get the next x
			x += item.getWidth()+itemGap;
		}
		
		// Adding the button width lets the last item scroll fully out from under the button.
		// Example: right edge 480, content ending at x=505, button 60 gives 25+60 = 85.
		maxScrollX = x - drawingRect.right;
		if(namesButton != null)
			maxScrollX += namesButton.getWidth();
		if(maxScrollX < 0)
			maxScrollX = 0;
	}
	
	protected void layoutNamesButton()
	{
		if(namesButton != null)
		{
			getDrawingRect(drawingRect);
			// Flush with the right edge and as tall as the drawing rect. Its width comes from
			// measure in loadNamesButton.
			int left = drawingRect.right-namesButton.getWidth();
			int top = drawingRect.top;
			
			namesButton.setBounds(left, top, drawingRect.height());
		}
	}
	
	protected void setBtnListener(NavigatorListener listener)
	{
		this.listener = listener;
	}
	
	private void updateGradients()
	{
		try
		{
			getDrawingRect(drawingRect);
			// Create the gradient for the edges
			edgeGradient = new LinearGradient(
				drawingRect.left, drawingRect.top,
				drawingRect.left, drawingRect.bottom,
				-1426063361, 16777215,
				LinearGradient.TileMode.CLAMP);
			
			// Create the gradient for the names button
			int buttonWidth = (namesButton == null)
				? 0
				: namesButton.getWidth();
			// A horizontal fade across the square left of the names button, over its first two
			// thirds. Example: right 480, height 30, button 60 runs from x=390 to x=410.
			buttonGradient = new LinearGradient(
				drawingRect.right - drawingRect.height() - buttonWidth, drawingRect.top,
				drawingRect.right-drawingRect.height()/3 - buttonWidth, drawingRect.top,
				14606046, -2171170,
				LinearGradient.TileMode.CLAMP);
		}
		catch(Throwable t)
		{
		}
	}
	
	// -------------------------------------------------------------------------
	// -- API --
	// =========================================================================
	
	public void selectFunctionOrParam(boolean function, int parameter)
	{
		try
		{
			// Any prior selection is cleared and NONE reported first, so an unmatched request
			// leaves nothing selected.
			if(selectedItem != null)
				selectedItem.state = NavItem.STATE_NORMAL;
			selectedItem = null;
			if(listener != null)
				listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
		
			if(items == null)
				return;
			int count = items.size();
			int paramCount = -1;
			for(int s = 0; s < count; s++)
			{
				NavItem item = items.get(s);
				if(item == null)
					continue;
				
				if(function)
				{ // Find the first function
					// The first TYPE_BUTTON item is picked; the listener is told NONE because
					// buttons carry no selection.
					if(item._type == NavItem.TYPE_BUTTON)
					{
						selectedItem = item;
						item.state = NavItem.STATE_DOWN;
						if(listener != null)
							listener.onSelectionChanged(NavItem.PARAM_INDEX_NONE);
						return;
					}
				}
				else
				{ // Find the parameter
					// parameter is zero-based among TYPE_PARAM items. Matched items get
					// STATE_DOWN, the same look as a tapped item.
					if(item._type == NavItem.TYPE_PARAM)
					{
						paramCount++;
						if(paramCount == parameter)
						{
							selectedItem = item;
							item.state = NavItem.STATE_DOWN;
							if(listener != null)
								listener.onSelectionChanged(selectedItem.paramIndex);
							return;
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	protected boolean hasSelection()
	{
		return (selectedItem != null);
	}
	
	public boolean hasTrailingText()
	{
		return endsWithText;
	}
	
	// -------------------------------------------------------------------------
	
	public int getActiveButtonSelectionIndex()
	{
		return (selectedItem == null)
			? -1
			: selectedItem.paramIndex;
	}
	
	// --------------------------------------------------------------------------
	// -- Scrolling methods --
	
	public int getMaxScrollX()
	{
		return maxScrollX;
	}
	
	public int getMaxScrollY()
	{
		// The strip only scrolls horizontally.
		return 0;
	}
	
	// --------------------------------------------------------------------------
	
	public void setSpaceBefore(int spaceBefore)
	{
		this.spaceBefore = spaceBefore;
	}
	
	// --------------------------------------------------------------------------
	
	public boolean isTruncated()
	{
		return truncated;
	}
	
	// =========================================================================

	static class NameButton
	{
		private String _text = "";
		private int _height = 0;
		private int _width = 0;
		private boolean selected = false;
		private Rect bounds = null;
		/**
		 * Assigned a copy of the bounds in draw but otherwise not read.
		 */
		private Rect tempRect = new Rect();
		
		public NameButton(String text)
		{
			_text = text;
		}
		
		protected void setSelected(boolean selected)
		{
			this.selected = selected;
		}
		
		protected boolean isSelected()
		{
			return selected;
		}
		
		protected void draw(Canvas canvas, TextPaint textPainter, Paint fillPaint,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect)
		{
			if(bounds == null)
				return;
			
			// Save the clip and clip to the outer bounds
			final int restoreCount = canvas.save();
			
			try
			{
				tempRect.set(bounds);
				// Clipping to the bounds keeps the label and fill from spilling onto the items
				// beside the button.
				canvas.clipRect(bounds, Region.Op.INTERSECT);
				
				drawBackground(canvas, fillPaint);
				drawLabel(canvas, textPainter, horizontalPadding, verticalPadding, drawingRect);
			}
			catch(Throwable t)
			{
			}
			
			canvas.restoreToCount(restoreCount);
		}
		
		/**
		 * Width comes from measure and height from the caller, so measure must run first or the
		 * button has zero width.
		 */
		protected void setBounds(int x, int y, int height)
		{
			if(bounds == null)
				bounds = new Rect();
			_height = height;
			bounds.set(x, y, x+_width, y+_height);
		}
		
		protected void drawBackground(Canvas canvas, Paint fillPaint)
		{
			fillPaint.setStyle(Paint.Style.FILL);
			if(!selected)
				fillPaint.setColor(-14381538);
			else
				fillPaint.setColor(-9712837);
			canvas.drawRect(bounds, fillPaint);
		}
		
		protected void drawLabel(Canvas canvas, TextPaint textPainter,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect)
		{
			if(_text == null)
				return;
			// Glyph bounds give the visible text size. The label is centered both ways, with the
			// baseline set half the spare height above the bottom.
			textPainter.getTextBounds(_text, 0, _text.length(), drawingRect);
			float x = bounds.left + (bounds.width() - drawingRect.width())/2;
			float y = bounds.bottom - (bounds.height() - drawingRect.height())/2;
			int color = textPainter.getColor();
			// The paint's color is swapped for the label and restored, because the same TextPaint
			// draws the items.
			textPainter.setColor(-1);
			canvas.drawText(_text, x, y, textPainter);
			textPainter.setColor(color);
		}
		
		protected void measure(TextPaint textPainter,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect)
		{
			try
			{
				_width = 0;
				
				if(_text != null)
				{
					int len = _text.length();
					textPainter.getTextBounds(_text, 0, len, drawingRect);			
					// Only the width is measured here; the height is set later by setBounds.
					_width = (int)(drawingRect.width() + 2*horizontalPadding);
				}
				else
					_width = (int)(2*horizontalPadding);
			}
			catch(Throwable t)
			{
			}
		}
		
		protected int getWidth()
		{
			return _width;
		}
		
		protected boolean contains(int x, int y)
		{
			return (bounds == null)
				? false
				: bounds.contains(x, y);
		}
	}
	
	// =========================================================================
	
	static class SpacerItem extends NavItem
	{
		protected int _size = 0;
		
		public SpacerItem(int size)
		{
			super("", NavItem.TYPE_SPACER);
			_size = size;
		}
		
		@Override
		protected void drawItem(Canvas canvas, TextPaint textPainter, Paint fillPaint,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect,
			Shader edgeGradient,
			int scrollX)
		{ // Spacers draw nothing
		}
		
		@Override
		protected void measure(TextPaint textPainter, float horizontalPadding,
			float verticalPadding, android.graphics.Rect drawingRect)
		{
			try
			{
				// Uses the same height rule as NavItem so layout centers the spacer like the other
				// items; the width is the fixed pixel size.
				_height = (int)(textPainter.getTextSize() + 2*verticalPadding);
				_width = _size;
			}
			catch(Throwable t)
			{
				_height = 0;
				_width = 0;
			}
		}
		
		@Override
		protected void activate()
		{
		}
	}
	
	// =========================================================================
	
	static class NavItem
	{
		protected static final int STATE_NORMAL = 0;
		protected static final int STATE_SELECTED = 1;
		protected static final int STATE_DOWN = 2;
		/**
		 * Marks an item with no SelectionStore entry; it is also what listeners receive when
		 * nothing is selected.
		 */
		protected static final int PARAM_INDEX_NONE = -1;
		
		public static final int TYPE_BUTTON = 1;
		public static final int TYPE_PARAM = 2;
		public static final int TYPE_TEXT = 0;
		public static final int TYPE_ELLIPSIS = 3;
		public static final int TYPE_SPACER = 4;
		
		private String _text = null;
		private int _color = 0;
		private int borderColor = 0;
		private Rect bounds = null;
		protected int _height = 0;
		protected int _width = 0;
		private NavigatorItemListener clickListener = null;
		
		// Type of item: button vs. param
		private int _type = TYPE_TEXT;
		
		private RectF roundRect = new RectF();
		private Rect tempRect = new Rect();
		
		// State of the navigator item
		protected int state = STATE_NORMAL;
		
		// Index of the selection assigned to this parameter
		protected int paramIndex = PARAM_INDEX_NONE;
		
		// -------------------------------------------------------------------------
		
		public NavItem(String text, int type)
		{
			_text = text;
			_type = type;
		}
		
		public void setClickListener(NavigatorItemListener listener)
		{
			clickListener = listener;
		}
		
		public void setColor(int navColor)
		{
			_color = navColor;
		}
		
		public void setBorderColor(int navBorderColor)
		{
			borderColor = navBorderColor;
		}
		
		protected void measure(TextPaint textPainter, float horizontalPadding,
			float verticalPadding, android.graphics.Rect drawingRect)
		{
			try
			{
				_height = 0;
				_width = 0;
				if(_text != null)
				{
					int len = _text.length();
					textPainter.getTextBounds(_text, 0, len, drawingRect);			
					// Height depends only on text size and padding, not on the glyphs, so all
					// items share one height. Example: size 12, padding 2 gives 16.
					_height = (int)(textPainter.getTextSize() + 2*verticalPadding);
					_width = (int)(drawingRect.width() + 2*horizontalPadding);
				}
				else
				{
					_height = (int)(textPainter.getTextSize() + 2*verticalPadding);
					_width = (int)(2*horizontalPadding);
				}
			}
			catch(Throwable t)
			{
			}
		}
		
		protected void setPosition(int x, int y)
		{
			if(bounds == null)
				bounds = new Rect();
			// Content coordinates; drawItem and the touch code apply the scroll offset.
			bounds.set(x, y, x+_width, y+_height); // bounds unscrolled position
		}
		
		protected int getWidth()
		{
			return _width;
		}
		
		protected int getHeight()
		{
			return _height;
		}
		
		protected boolean contains(int x, int y)
		{
			return (bounds == null)
				? false
				: bounds.contains(x, y);
		}
		
		protected void drawItem(Canvas canvas, TextPaint textPainter, Paint fillPaint,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect,
			Shader edgeGradient,
			int scrollX)
		{
			// No bounds were set?
			if(bounds == null)
				return;
			
			final int restoreCount = canvas.save();
				
			try
			{
				// See if we can draw something
				tempRect.set(bounds);
				// Moves the stored content bounds into view coordinates for this frame.
				tempRect.offset(-scrollX, 0);
				
				roundRect.set(tempRect);
				
				// Each item is clipped to its own rect, so frame strokes and labels stay inside
				// it.
				canvas.clipRect(tempRect, Region.Op.INTERSECT);
				
				drawFrame(canvas, fillPaint, edgeGradient);
				drawLabel(canvas, textPainter,
					horizontalPadding, verticalPadding,
					drawingRect, scrollX);
			}
			catch(Throwable t)
			{
			}
			
			// Restore the clip rect
			canvas.restoreToCount(restoreCount);
		}
		
		protected void drawText(Canvas canvas, TextPaint textPainter,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect,
			int scrollX)
		{
			// Get the text bounds
			int len = _text.length();
			textPainter.getTextBounds(_text, 0, len, drawingRect);
			// The baseline is placed so the glyph bounds sit centered in the item height.
			float x = bounds.left + horizontalPadding - scrollX;
			float y = bounds.bottom - ((bounds.height() - drawingRect.height())/2);
			canvas.drawText(_text, x, y, textPainter);
		}
		
		protected void drawLabel(Canvas canvas, TextPaint textPainter,
			float horizontalPadding, float verticalPadding, android.graphics.Rect drawingRect,
			int scrollX)
		{
			if(_text == null)
				return;
			if(_type == TYPE_BUTTON)
			{ // Center the text vertically
				drawText(canvas, textPainter, horizontalPadding, verticalPadding,
					drawingRect, scrollX);
			}
			else
			{ // Simply draw at the bottom
				// Non-button items share one baseline: the font descent plus padding above the
				// bottom edge, so text chips line up whatever their glyphs.
				float dY = textPainter.descent();
				float x = bounds.left + horizontalPadding - scrollX;
				float y = bounds.bottom - (dY + verticalPadding);
				canvas.drawText(_text, x, y, textPainter);
			}
		}
		
		protected void drawFrame(Canvas canvas, Paint fillPaint, Shader edgeGradient)
		{
			// Text items and items with color 0 get no frame, only their label.
			if((_color == 0) || (_type == TYPE_TEXT))
				return;
			
			// Fill the rect with the color
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(_color);
			// Integer division: an item height of 30 gives radius 3.
			float radius = bounds.height()/8;
			canvas.drawRoundRect(roundRect, radius, radius, fillPaint);
			
			// Get the fading gradient
			Shader prevShader = fillPaint.getShader();
			// Add the fading gradient
			if(_type != TYPE_TEXT)
				fillPaint.setShader(edgeGradient);
			// The edge gradient is laid over the filled frame using the same rect.
			canvas.drawRect(roundRect, fillPaint);
			fillPaint.setShader(prevShader);
				
			// Draw an inner delimiter line
			fillPaint.setStyle(Paint.Style.STROKE);
			float prevStroke = fillPaint.getStrokeWidth();
				
			fillPaint.setStrokeWidth(1);
			fillPaint.setColor(-1157627905);
			canvas.drawLine(roundRect.left, roundRect.top+1, roundRect.right, roundRect.top+1, fillPaint);
			
			// Normal items get a thin outline; selected or pressed items get a 3-pixel one.
			if(state == STATE_NORMAL)
			{
				fillPaint.setStrokeWidth(1);
				fillPaint.setColor(1711276032);
			}
			else
			{
				fillPaint.setStrokeWidth(3); // Thicker stroke simulates an outside shadow
				fillPaint.setColor(-15461356);
			}
			canvas.drawRoundRect(roundRect, radius, radius, fillPaint);
			
			fillPaint.setStrokeWidth(prevStroke);
		}
		
		protected void activate()
		{
			try
			{
				// The state is set before the callback so a redraw triggered by the listener
				// already shows the pressed look.
				state = STATE_DOWN;
				if(clickListener != null)
					clickListener.onNavigatorItemChanged(this);
			}
			catch(Throwable t)
			{
			}
		}
	}
	
	// =========================================================================
	
	public interface NavigatorListener
	{
		void onNameClicked();
		void onEllipsisClicked();
		/**
		 * index is the position among param items, color the item's fill, and selIndex the
		 * SelectionStore index or NONE.
		 */
		void onParamClicked(int index, int color, int selIndex);
		/**
		 * x and y are screen coordinates of the names button's bottom-right corner; width is the
		 * button width.
		 */
		void showPopup(int x, int y, int width);
		/**
		 * Receives a SelectionStore index, or PARAM_INDEX_NONE when the selection is cleared or
		 * the item has none.
		 */
		void onSelectionChanged(int selIndex);
	}
}
