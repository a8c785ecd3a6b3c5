/*
 * Shows a horizontally scrollable strip of rounded labels for the formula being edited: a function
 * name, separators, colored parameter chips and, for a variable-length list, an ellipsis.
 * setFormula clears the strip, adds a fixed-width placeholder, then builds items from a looked-up
 * function signature (addFunctionItems, addArgumentItems, parseNextToken) or directly from the
 * token tree (addNameItems), binds parameters to cell selections through SelectionManager, and
 * lays everything out left to right. Touches are shifted into content coordinates by adding
 * _scrollX, hit-tested against item bounds and reported to the owner's Callback; a press released
 * on the same item runs Item.onPress, which routes back through onFormatChosen.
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

import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.SelectionManager;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.ui.ScrollView;

import java.util.ArrayList;
import java.util.Locale;

public class FunctionNavigator extends ScrollView implements FormatCallback {

	// formula attributes
	private String currentFormula = null;
	/**
	 * Set by setFormula from the upper-cased function name; null makes addFunctionItems add
	 * nothing, and clear resets it.
	 */
	private org.apache.poi.hssf.record.formula.b.b functionDef = null;

	// drawing resources
	private TextPaint textPaint = new TextPaint();
	private Paint fillPaint = new Paint();
	/**
	 * Supplies the scaled sizes read in init; if creating it throws, the field initializers below
	 * stay in effect.
	 */
	protected ColumnModel metrics = null;
	protected float textSize = 12;
	protected float verticalPadding = 2;
	protected float horizontalPadding = 4;
	protected int itemSpacing = 2;
	/**
	 * Doubles as a scratch buffer: Item.measure and drawLabel write text bounds into it, so code
	 * that needs the view's drawing rect calls getDrawingRect again first, as layoutItems and
	 * onTouchEvent do.
	 */
	protected Rect drawingRect = new Rect();
	/**
	 * Width handed to the SizedItem that setFormula always puts first, 39 unless
	 * setPlaceholderWidth changes it.
	 */
	private int placeholderWidth = 13 * 3;

	// scrolling vars
	private int scrollRange = 0; // maxScrollX - minScrollX

	// item management
	protected ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Item currently pressed or highlighted; touch handling, selectItem and hasSelection all read
	 * it, and every path that drops it also resets its state to STATE_NORMAL.
	 */
	protected Item pressedItem = null; // currently pressed item

	protected Callback callback = null;

	/**
	 * Rebuilt by initGradient on init and on each size change so it spans the current drawing rect
	 * height.
	 */
	protected LinearGradient gradient = null;

	/**
	 * True when addNameItems ended the strip with a separator item; reset at the start of each
	 * setFormula.
	 */
	private boolean endsWithText = false;
	/**
	 * Recorded on ACTION_DOWN; isDraggedFar measures movement from this x.
	 */
	private int touchDownX = 0;
	private int touchDownY = 0;
	protected int dragSlop = 2;

	private Rect clipBounds = new Rect();

	/**
	 * Set once addArgumentItems adds an ellipsis item; only clear resets it.
	 */
	private boolean hasEllipsis = false;

	public FunctionNavigator(Context context) {
		super(context);
		this.init(context);
	}

	public FunctionNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}


	/**
	 * Builds a vertical gradient from the top to the bottom of the drawing rect, going from alpha
	 * 0xAA to fully transparent over the same RGB; CLAMP holds the end colors outside that span.
	 * Item.drawBackground paints it over each chip's fill.
	 */
	private void initGradient() {
		try {
			this.getDrawingRect(drawingRect);
			
			gradient = new LinearGradient(drawingRect.left,
									drawingRect.top,
									drawingRect.left,
									drawingRect.bottom,
									0xAAFFFFFF, 
									0x00FFFFFF,
									Shader.TileMode.CLAMP);
		}
		catch (Throwable e) {
			/*handled*/
		}
	}


	/**
	 * Returns the next comma-separated name from sourceStr between sourceStart and sourceEnd and
	 * writes into outNext where the following search should begin. Leading whitespace and leading
	 * commas are skipped, and a closing ']' after a '[' ends the name early. Trace on "a, [b], c":
	 * the first call returns "a" with next 2; the second starts at 2, sets the start on 'b' at 4,
	 * ends at ']' at 5 and returns "b" with next 7; the third returns "c" with next 9; the fourth
	 * returns null.
	 */
	private String parseNextToken(
		String sourceStr,
		int sourceStart,
		int sourceEnd,
		IntRef outNext)
	{
		// Preset so that every null return also moves the caller to the end, which stops its loop.
		outNext._value = sourceEnd;

		if (sourceStart >= sourceEnd)
			return null;

		int startInd = -1;
		int endInd = -1;
		boolean inBrackets = false;
		int currentInd;

		for (currentInd = sourceStart; currentInd < sourceEnd; ++currentInd) {
			char ch = sourceStr.charAt(currentInd);
			if (ch == ',') {
				if (startInd >= 0) {
					// A ']' seen earlier keeps its position as the end; otherwise the name runs up
					// to the comma, trailing spaces included.
					endInd = endInd < 0 ? currentInd : endInd;
					break;
				}
			}
			else if (ch == '[')
				inBrackets = true;
			else if (ch == ']') {
				if (inBrackets)
					endInd = currentInd;
			}
			else if (!Character.isWhitespace(ch) && startInd < 0)
				startInd = currentInd;
		}
		
		if (startInd < 0)
			return null;
		
		// When the loop ran off the end the next search starts at sourceEnd; otherwise it starts
		// just past the comma that ended this name.
		if (currentInd >= sourceEnd)
			currentInd = sourceEnd;
		else
			++currentInd; // skip the comma
		
		outNext._value = currentInd;
		return sourceStr.substring(startInd, endInd >= 0 ? endInd : sourceEnd);
	}


	/**
	 * Takes the argIndex-th child of type 3 in argumentsHolder, cuts its text out of formulaStr
	 * (_end is inclusive, hence +1), and registers it with selectionManager as a highlighted
	 * selection in translucent versions of the chip colors. A non-negative id from that call is
	 * stored as item.paramValue; otherwise paramValue keeps -1. Any exception is swallowed,
	 * leaving the item unbound.
	 */
	private void bindCellValue(Item item, int argIndex, int color, int outlineColor, SelectionManager selectionManager, FormulaHintController.TokenGroup argumentsHolder, String formulaStr) {

		if (argumentsHolder == null || selectionManager == null || formulaStr == null || item == null)
			return;
		
		try {
			// get argument token
			FormulaHintController.Token t = argumentsHolder.findChild(argIndex, 3);
			if (t != null) {
				String paramStr = formulaStr.substring(t._start, t._end + 1);
				int paramValue = selectionManager.addSelectionFromReference(paramStr, withTranslucency(color), withTranslucency(outlineColor));
				if (paramValue >= 0)
					item.paramValue = paramValue;
			}
		}
		catch (Throwable e) {
			/*handled*/
		}
	}
	

	/**
	 * With a known function name the items become name, "(", the arguments, ")"; the name chip
	 * alone gets this view as its click listener, so only it can trigger onNameClick. Without a
	 * name only the argument items are added.
	 */
	private void addFunctionItems(FormulaHintController.TokenGroup tree, String formulaStr, SelectionManager selectionManager) {

		if (functionDef == null)
			return;
		
		// name of function
		String name = functionDef.getName();

		// add name
		if (name != null) {
			Item item = new Item(name, Item.NAME);
			item.setColor(0xFFC6C6C6);
			item.setOutlineColor(0xFFA7A7A7);
			item.setCallback(this);
			item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(item);

			// add opening parentheses
			item = new Item("(", Item.SEPARATOR);
			item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(item);

			// add arguments
			addArgumentItems(tree, formulaStr, selectionManager);
			
			// add closing parentheses
			item = new Item(")", Item.SEPARATOR);
			item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(item);
		}
		else {
			// add arguments
			addArgumentItems(tree, formulaStr, selectionManager);
		}
	}


	/**
	 * Only horizontal distance from the touch-down point counts, and it must strictly exceed
	 * dragSlop; with dragSlop 5, moving from x 100 to 106 is far, to 105 is not.
	 */
	private boolean isDraggedFar(int x, int y) {
		int dx = touchDownX - x;
		if (dx < 0)
			dx = -dx;
		return dragSlop < dx;
	}

	
	/**
	 * Expects content coordinates. Stops at the first item whose bounds contain the point;
	 * separators are hit-tested but never become pressed, and a hit on any other item marks it
	 * pressed, reports its paramValue and redraws.
	 */
	private void selectItemAt(int x, int y) {
		// find clicked item
		if (items == null)
			return;

		int nItems = items.size();
		if (nItems <= 0)
			return;
		
		Item item;
		
		for (int i = 0; i < nItems; ++i) {
			item = items.get(i);
			if (item != null && item.contains(x, y)) {
				if (item._type != Item.SEPARATOR) {
					// set item pressed
					pressedItem = item;
					pressedItem.state = Item.STATE_PRESSED;
					
					// notify owner
					if (callback != null)
						callback.onParamSelected(pressedItem.paramValue);
					
					// update view content
					this.invalidate();
				}

				return;
			}
		}
	}


	/**
	 * Strips one leading '[' and one trailing ']' independently, then requires exactly the four
	 * characters "list"; so "list" and "[list]" match while "lists" or an empty string do not.
	 */
	private boolean isListToken(String str) {
		// if str is "list" or "[list]"
		if (str == null || str.length() == 0)
			return false;

		int len = "list".length();
		int start = 0;
		int end = str.length();
		
		if (str.charAt(0) == '[')
			++start;
		if (str.charAt(end - 1) == ']')
			--end;

		if (end - start != len)
			return false;
		boolean ret = true;

		for (int i = start; i < end; ++i) {
			char ch = str.charAt(i);
			if (ch != "list".charAt(i - start)) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}


	/**
	 * Returns 0 for null; used by addArgumentItems to subtract separator commas from the count of
	 * argument tokens.
	 */
	private int countCommas(String str) {
		
		// count commas
		int commas = 0;
		if (str != null) {
			int len = str.length();
			for (int i = 0; i < len; ++i) {
				char ch = str.charAt(i);
				if (ch == ',')
					++commas;
			}
		}
		
		return commas;
	}


	/**
	 * Maps each of four colors from the colorForIndex cycle to a fixed outline color; any other
	 * input, including the cycle's first color, gets the default outline.
	 */
	public static int darkenColor(int color) {
		switch (color) {
			case 0xFF00BCF5:
				return 0xFF009DCD;
			case 0xFF89E872:
				return 0xFF5BCC3F;
			case 0xFFFF7DD6:
				return 0xFFFF40C3;
			case 0xFFFFCD8C:
				return 0xFFFFB85C;
			default:
				return 0xFFE3D53D;
		}
	}


	/**
	 * Masks the alpha byte with 0x90 and keeps RGB, so an opaque 0xFF00BCF5 becomes 0x9000BCF5.
	 */
	public static int withTranslucency(int color) {
		return 0x90FFFFFF & color;
	}


	/**
	 * Returns the color the next parameter would get: with two parameter items in the list it is
	 * colorForIndex(2).
	 */
	public int getParamColor() {
		int index = 0;
		
		if (items != null) {
			// count parameter items
			int nItems = items.size();
			Item item;
			
			for (int i = 0; i < nItems; ++i) {
				item = items.get(i);
				if (item == null)
					continue;

				if (item._type == Item.PARAMETER)
					++index;
			}
		}
		
		return this.colorForIndex(index);		
	}

	
	/**
	 * Places items left to right from the drawing rect's left edge with itemSpacing between them,
	 * each centered vertically in the rect height. The scroll range is how far the last item's end
	 * overshoots the right edge: items of widths 39, 60 and 10 with spacing 1 in a rect from 0 to
	 * 300 end at 112, so the range clamps to 0. Must run after every rebuild or resize, since
	 * items without a position are not drawn and cannot be hit.
	 */
	protected void layoutItems() {
		scrollRange = 0;

		if (items == null)
			return;

		int nItems = items.size();

		// layout items
		this.getDrawingRect(drawingRect);
		int curLeft = drawingRect.left;
		int top = drawingRect.top;
		int rectHeight = drawingRect.height();
		Item item;

		for (int i = 0; i < nItems; ++i) {
			item = items.get(i);
			if (item == null) continue;

			item.setPosition(curLeft, top + (rectHeight - item.getHeight()) / 2);
			curLeft += item.getWidth() + itemSpacing;
		}

		// get scrolling range
		scrollRange = curLeft - drawingRect.right;
		if (scrollRange < 0)
			scrollRange = 0;
	}


	protected boolean hasSelection() {
		return pressedItem != null;
	}
	

	public boolean getEndsWithText() {
		return endsWithText;
	}


	public boolean getHasEllipsis() {
		return hasEllipsis;
	}


	/**
	 * paramIndex counts only parameter items, from zero. The matching item's text is replaced
	 * through its bound selection; an unbound item (paramValue -1) is left alone.
	 */
	protected void setParamValue(int paramIndex, String paramValue, SelectionManager selectionManager) {
		if (selectionManager == null || items == null)
			return;

		// find parameter
		int nItems = items.size();
		Item item;
		int index = -1;
		
		for (int i = 0; i < nItems; ++i) {
			item = items.get(i);
			if (item == null || item._type != Item.PARAMETER)
				continue;

			++index;
			if (index != paramIndex)
				continue;

			if (item.paramValue >= 0)
				selectionManager.replaceSelection(item.paramValue, paramValue);

			return;
		}
	}


	protected void setCallback(Callback callback) {
		this.callback = callback;
	}


	// formatCallback implementation
	@Override
	public void onFormatChosen(Item item) {
		// notify owner
		if (callback == null ||
			item == null)
		{
			return;
		}

		try {
			// handle click sound
			this.playSoundEffect(SoundEffectConstants.CLICK);

			if (item._type == Item.NAME)
				callback.onNameClick();
			else if (item._type == Item.ELLIPSIS)
				callback.onEllipsisClick();
			else {
				// for parameters
				int index = this.indexOfItem(item);
				if (index >= 0)
					callback.onParamClick(index, item._color, item.paramValue);
			}
		}
		catch (Throwable e) {
			/*handled*/
		}
	}


	/**
	 * Rebuilds the whole strip. With resetScrolling false the current scroll offset is kept, so
	 * the caller must be sure it still fits the new scroll range. If any step throws, the strip is
	 * cleared and left empty.
	 */
	public void setFormula(String formulaName, FormulaHintController.TokenGroup tree, String formulaStr, SelectionManager selectionManager, boolean resetScrolling) {

		try {
			if (resetScrolling)
				_scrollX = 0;
			endsWithText = false;
			this.clear();

			// --- add placeholder control ---
			
			Item item = new SizedItem(placeholderWidth);
			item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			items.add(item);

			this.currentFormula = formulaName;

			// A null formulaName means no function is known, so items come straight from the token
			// tree; otherwise the upper-cased name is looked up and its signature drives the
			// items.
			if (this.currentFormula == null) {
				this.addNameItems(tree, formulaStr, selectionManager);
			}
			else {
				// add function name
				this.currentFormula = this.currentFormula.toUpperCase(Locale.ROOT);
				
				functionDef = org.apache.poi.hssf.record.formula.b.d.mG(currentFormula);
				
				// build items
				this.addFunctionItems(tree, formulaStr, selectionManager);
			}

			// layout items
			this.layoutItems();
		}
		catch (Throwable e) {
			this.clear();
		}
	}


	/**
	 * Returns the zero-based position of reference among parameter items only, or -1 if it is
	 * absent. For a non-parameter item the result is the index of the last parameter before it, -1
	 * if there is none.
	 */
	protected int indexOfItem(Item reference) {
		if (reference == null)
			return -1;

		if (items == null)
			return -1;

		int nItems = items.size();
		int paramInd = -1;
		Item item;

		for (int i = 0; i < nItems; ++i) {
			item = items.get(i);

			// ignore all items except parameters
			if (item != null && item._type == Item.PARAMETER)
				++paramInd;
			
			if (item == reference)
				return paramInd;
		}

		return -1;
	}


	/**
	 * Called only after addFunctionItems has checked functionDef for null. Reads the signature
	 * text from functionDef, drops one surrounding '(' and ')' if present, and walks its names
	 * with parseNextToken, putting a comma separator between consecutive names.
	 */
	protected void addArgumentItems(FormulaHintController.TokenGroup tree, String formulaStr, SelectionManager selectionManager) {
		String argStr = functionDef.bhv();
		if (argStr == null)
			return;

		// get the arguments
		int len = argStr.length();
		if (len <= 0)
			return;

		int start = 0;
		int end = argStr.length();
		boolean modified = false;
		if (argStr.charAt(0) == '(') {
			++start;
			modified = true;
		}
		
		if (argStr.charAt(end - 1) == ')') {
			--end;
			modified = true;
		}

		if (modified) {
			argStr = argStr.substring(start, end);
			len = argStr.length();
		}

		// count declared arguments
		int declaredArgs = 0;
		FormulaHintController.TokenGroup argumentsHolder = null;
		
		if (tree != null) {
			// The first child of type 2 holds the tokens typed so far; without it declaredArgs
			// stays 0 and no binding happens.
			argumentsHolder = (FormulaHintController.TokenGroup)tree.findFirstChildOfType(2);
		}
		
		if (argumentsHolder != null) {
			int commas = countCommas(argStr);
			// Tokens of type 3 less the signature's commas gives how many typed tokens a list name
			// absorbs. For signature "number1, [list]" (one comma) and four type-3 tokens,
			// declaredArgs is 3.
			declaredArgs = argumentsHolder.countChildrenOfType(3) - commas;
		}

		// add items
		IntRef nextBuffer = new IntRef();
		String argName = parseNextToken(argStr,
										0,
										len,
										nextBuffer);
		int argIndex = 0;
		Item item;
		boolean itemsAdded = false;
		
		while (argName != null) {
			if (itemsAdded) {
				// add comma
				item = new Item(",", Item.SEPARATOR);
				item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
				items.add(item);
			}
			else
				itemsAdded = true;
			
			// A list name expands into one chip per absorbed token, each followed by a comma, then
			// an ellipsis chip; argIndex moves past them so any later signature name binds to the
			// next token. In the example above, tokens 1, 2 and 3 become chips after the number1
			// chip.
			if (this.isListToken(argName)) {
				// add the declared parameters
				int count = 0;

				// When argumentsHolder is null, declaredArgs is 0, so this loop never reads it.
				for (count = 0; count < declaredArgs; ++count) {
					// add param with name
					FormulaHintController.Token t = argumentsHolder.findChild(argIndex + count, 3);
					if (t != null) {
						String paramName = formulaStr.substring(t._start, t._end + 1);
						item = new Item(paramName, Item.PARAMETER);
						item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
						int color = this.colorForIndex(argIndex + count);
						item.setColor(color);
						item.setOutlineColor(darkenColor(color));
						item.setCallback(this);
						bindCellValue(item, argIndex + count, color, darkenColor(color), selectionManager, argumentsHolder, formulaStr);
						items.add(item);

						// add next comma
						item = new Item(",", Item.SEPARATOR);
						item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
						items.add(item);
					}
				}

				// add "..." item
				Item ellipsisItem = new Item("...", Item.ELLIPSIS);
				ellipsisItem.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
				ellipsisItem.setColor(0xFFC6C6C6);
				ellipsisItem.setOutlineColor(0xFFA7A7A7);
				items.add(ellipsisItem);
				ellipsisItem.setCallback(this);
				argIndex += count;
				
				hasEllipsis = true;
			}
			else {
				// add parameter
				item = new Item(argName, Item.PARAMETER);
				item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
				// Colors follow argIndex, so the same argument position keeps its color between
				// rebuilds.
				int color = this.colorForIndex(argIndex);
				item.setColor(color);
				item.setOutlineColor(darkenColor(color));
				item.setCallback(this);
				// bind text to appropriate cell value
				bindCellValue(item, argIndex, color, darkenColor(color), selectionManager, argumentsHolder, formulaStr);
				items.add(item);
				++argIndex;
			}

			// get next parameter
			argName = parseNextToken(argStr,
									 nextBuffer._value,
									 len,
									 nextBuffer);
		}
	}


	/*
	 * Method that adds the items of an expression without a known function.
	 * If no arguments are present, it builds a name item
	 * from up to six characters of its text.
	 */
	protected void addNameItems(FormulaHintController.TokenGroup tree, String formulaStr, SelectionManager selectionManager) {

		// Type-3 children of the arguments group become parameter chips and type-0 children become
		// separators showing their own text; any other child type is skipped.
		if (formulaStr == null || tree == null)
			return;

		int maxAutoChars = 6;

		// get tree nodes
		FormulaHintController.TokenGroup argumentsHolder = (FormulaHintController.TokenGroup)tree.findFirstChildOfType(2);

		// test for arguments
		if (argumentsHolder == null) {
			// calculate text
			int end = tree._end + 1;
			boolean truncate = false;

			// Texts longer than six characters are cut and marked: "SUMPRODUCT" becomes
			// "SUMPRO...".
			if (end - tree._start > maxAutoChars) {
				end = tree._start + maxAutoChars;
				truncate = true;
			}

			// get text
			String itemText = formulaStr.substring(tree._start, end);
			if (truncate)
				itemText += "...";
			
			// add name item
			Item item = new Item(itemText, Item.NAME);
			item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
			item.setColor(0xFFC6C6C6);
			item.setOutlineColor(0xFFA7A7A7);
			item.setCallback(this);
			items.add(item);
		}
		else {
			// get arguments
			int nArgs = argumentsHolder.getChildCount();
			int paramInd = 0;
			String itemText;
			Item item = null;
			
			for (int i = 0; i < nArgs; ++i) {
				FormulaHintController.Token t = argumentsHolder.getChild(i);
				if (t == null)
					continue;

				if (t._type == 3) {
					// determine text
					int end = t._end + 1;
					boolean truncate = false;
					if (end - t._start > maxAutoChars) {
						end = t._start + maxAutoChars;
						truncate = true;
					}

					// get text
					itemText = formulaStr.substring(t._start, end);
					if (truncate)
						itemText += "...";

					// add parameter
					item = new Item(itemText, Item.PARAMETER);
					item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					int color = this.colorForIndex(paramInd);
					item.setColor(color);
					item.setOutlineColor(darkenColor(color));
					item.setCallback(this);
					
					// bind to appropriate cell value
					bindCellValue(item, paramInd, color, darkenColor(color), selectionManager, argumentsHolder, formulaStr);
					items.add(item);
					++paramInd;
				}
				else if (t._type == 0) {
					itemText = formulaStr.substring(t._start, t._end + 1);
					item = new Item(itemText, Item.SEPARATOR);
					item.measure(textPaint, horizontalPadding, verticalPadding, drawingRect);
					items.add(item);
				}
			}
			
			// item holds the last chip added, so a trailing separator sets endsWithText.
			if (item != null && item._type == Item.SEPARATOR)
				endsWithText = true;
		}
	}


	/*
	 * Method that sets the specified item pressed.
	 */
	public void selectItem(boolean selectName, int paramIndex) {
		
		// First drops any previous press and reports -1, then highlights either the first name
		// chip or the paramIndex-th parameter chip (counted from zero) and reports its selection
		// id. If no chip matches, nothing stays selected. Highlighted chips draw the heavy border
		// like pressed ones.
		try {
			if (pressedItem != null)
				pressedItem.state = Item.STATE_NORMAL;
			
			pressedItem = null;
			
			// notify owner
			if (callback != null)
				callback.onParamSelected(-1);

			// search for item
			if (items == null)
				return;

			Item item;
			int nItems = items.size();
			int index = -1;
			
			for (int i = 0; i < nItems; ++i) {
				item = items.get(i);
				if (item == null)
					continue;
				
				if (selectName) {
					// if asked to select name and item is name
					if (item._type == Item.NAME) {
						pressedItem = item;
						item.state = Item.STATE_HIGHLIGHTED;
						// notify owner
						if (callback != null)
							callback.onParamSelected(-1);
						return;
					}
				}
				else {
					// if asked to select parameter and item is param
					if (item._type != Item.PARAMETER)
						continue;
					++index;
					if (index != paramIndex)
						continue;
					
					// select item
					pressedItem = item;
					item.state = Item.STATE_HIGHLIGHTED;
					// notify owner
					if (callback != null)
						callback.onParamSelected(pressedItem.paramValue);
					return;
				}
			}
		}
		catch (Throwable e) {
			/*handled*/
		}
	}


	/**
	 * Leaves endsWithText and pressedItem as they are; setFormula resets endsWithText itself.
	 */
	public void clear() {
		hasEllipsis = false;
		functionDef = null;
		currentFormula = null;
		items.clear();
		scrollRange = 0;
	}


	@Override
	public int getMaxScrollX() {
		return scrollRange;
	}


	@Override
	public int getMaxScrollY() {
		return 0;
	}


	public int colorForIndex(int argIndex) {
		// Cycles through five colors by parameter position, so index 5 repeats index 0. A negative
		// index gives a negative remainder, matches no case and falls through to the first color.
		switch (argIndex % 5) {
			case 0:
				return 0XFFFFF36E;
			case 1:
				return 0XFF89E872;
			case 2:
				return 0XFFFFCD8C;
			case 3:
				return 0XFFFF7DD6;
			case 4:
				return 0XFF00BCF5;
		}

		return 0XFFFFF36E;
	}


	public void setPlaceholderWidth(int width) {
		placeholderWidth = width;
	}


	/*
	 * View specific methods
	 */


	protected void init(Context context) {
		
		try {
			// initialize metrics
			metrics = new ColumnModel(context);

			// All sizes come from metrics.scaledSize with the same second argument; if this block
			// throws, the field defaults stay in use.
			textSize = metrics.scaledSize(12, 100);
			verticalPadding = metrics.scaledSize(2, 100);
			horizontalPadding = metrics.scaledSize(3, 100);
			itemSpacing = metrics.scaledSize(1, 100);
			dragSlop = metrics.scaledSize(5, 100);
		}
		catch (Throwable e) {
			/*handled*/
		}

		// initialize drawing resources
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(0XFF111111);

		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// gradient
		this.initGradient();
	}


	@Override
	protected void onDraw(Canvas canvas) {

		int saveFlags = canvas.save();
		
		try {
			if (items == null)
				return;
			
			// clip to the bounds
			this.getDrawingRect(clipBounds);
			// REPLACE discards any clip the parent set and limits drawing to this view's drawing
			// rect before each item intersects its own bounds.
			canvas.clipRect(clipBounds, Region.Op.REPLACE);
			
			// draw items in proper scrolling position
			int nItems = items.size();
			Item item;
			
			for (int i = 0; i < nItems; ++i) {
				item = items.get(i);
				if (item != null)
					item.drawItem(canvas, textPaint, fillPaint, horizontalPadding, verticalPadding, drawingRect, gradient, _scrollX);
			}
		}
		catch (Throwable e) {
			/*handled*/
		}
		
		// restore canvas state
		canvas.restoreToCount(saveFlags);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Both the layout and the gradient depend on the drawing rect, so both are redone at the
		// new size.
		this.layoutItems();
		this.initGradient();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = false;

		if (event == null)
			return false;

		try {
			// Masking drops the pointer index bits so multi-touch variants of the actions still
			// match the cases below.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int y = (int)event.getY();
			int x = (int)event.getX();
	
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				{
					// A new touch always clears the previous press and reports -1 before
					// hit-testing, even if it lands outside the drawing rect.
					touchDownX = x;
					touchDownY = y;
					// unhighlight pressed item
					if (pressedItem != null)
						pressedItem.state = Item.STATE_NORMAL;
					pressedItem = null;
					
					// notify owner
					if (callback != null)
						callback.onParamSelected(-1);
					
					this.getDrawingRect(drawingRect);
					if (drawingRect.contains(x, y))
						selectItemAt(x + _scrollX, y);
					
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					// if there is an item pressed and we have not moved to another item
					if (pressedItem != null && pressedItem.contains(x + _scrollX, y)) {
						pressedItem.onPress();
						// notify owner
						if (callback != null)
							callback.onParamSelected(pressedItem.paramValue);
						this.invalidate();
						handled = true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					if (pressedItem != null) {
						// test for significant movement
						if (this.isDraggedFar(x, y)) {
							pressedItem.state = Item.STATE_NORMAL;
							// redraw without the pressed state
							this.invalidate();
							pressedItem = null;
							// notify owner
							if (callback != null)
								callback.onParamSelected(-1);
							break;
						}
						
						if (!pressedItem.contains(x + _scrollX, y)) {
							pressedItem.state = Item.STATE_NORMAL;
							// redraw without the pressed state
							this.invalidate();
							pressedItem = null;
							// notify owner
							if (callback != null)
								callback.onParamSelected(-1);
						}
						
						// While a press is held, moves are consumed so the strip does not scroll
						// under the finger.
						handled = true;
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				{
					// if there is an item pressed, release it
					if (pressedItem != null) {
						pressedItem.state = Item.STATE_NORMAL;
						this.invalidate();
						pressedItem = null;
						
						// notify owner
						if (callback != null)
							callback.onParamSelected(-1);

						handled = true;
					}
					break;
				}
			}
	
			if (handled)
				return true;

			// Events not consumed above go to the superclass; an exception also ends there.
			return super.onTouchEvent(event);
		}
		catch (Throwable e) {
			/*handled*/
		}

		return super.onTouchEvent(event);
	}


	/*
	 * Formula item used for name
	 * Separators,
	 * Parameter name,
	 * Etc.
	 */
	static class Item {

		// types
		public static final int NAME = 1;
		/**
		 * Types are compared by value; a separator is never pressable, gets no listener and draws
		 * no background.
		 */
		public static final int SEPARATOR = 0;
		public static final int PARAMETER = 2;
		public static final int ELLIPSIS = 3;
		public static final int PLACEHOLDER = 4;

		// states
		public static final int STATE_NORMAL = 0;
		/**
		 * PRESSED is set by a touch-down and HIGHLIGHTED by onPress or selectItem; both draw the
		 * 3-pixel border, only NORMAL draws the thin one.
		 */
		public static final int STATE_HIGHLIGHTED = 2;
		public static final int STATE_PRESSED = 1;

		private String _text = null;
		private int _color = 0;
		private int outlineColor = 0;
		
		/**
		 * Stays null until setPosition; while null the item cannot be drawn or hit.
		 */
		private Rect bounds = null; // position, in view coordinates
		protected int _height = 0;
		protected int _width = 0;
		
		private FormatCallback listener = null; // callback for click
		private int _type = SEPARATOR;

		private RectF boundsF = new RectF();
		private Rect clipRect = new Rect();

		// graphic state
		protected int state = STATE_NORMAL;

		// related to parameter
		protected int paramValue = -1;


		public Item(String text, int type) {
			_text = text;
			_type = type;
		}


		/*
		 *	Item methods
		 */


		/*
		 * Method that stores bounds and text dimensions
		 * in the item.
		 */
		protected void measure(TextPaint textPaint, float horizontalPadding, float verticalPadding, Rect textBoundsBuffer) {
			
			// Height is text size plus vertical padding on both sides; width is the measured text
			// width plus horizontal padding on both sides. With text size 12, padding 2 and 3, and
			// a 20-pixel text, the chip is 26 by 26. A null text gives padding-only width.
			try {
				// initialize dimensions
				_height = 0;
				_width = 0;

				if (_text != null) {
					// calculate dimensions
					int len = _text.length();
					textPaint.getTextBounds(_text, 0, len, textBoundsBuffer);
					_height = (int)(textPaint.getTextSize() + 2 * verticalPadding);
					_width = (int)(textBoundsBuffer.width() + 2 * horizontalPadding);
				}
				else {
					_height = (int)(textPaint.getTextSize() + 2 * verticalPadding);
					_width = (int)(2 * horizontalPadding);
				}
			}
			catch (Throwable e) {
				/*handled*/
			}
		}


		protected void onPress() {
			
			// Highlights the chip and hands it to its listener; SizedItem overrides this to do
			// nothing.
			try {
				// update visual state
				state = STATE_HIGHLIGHTED;
	
				// notify owner
				if (listener != null)
					listener.onFormatChosen(this);
			}
			catch (Throwable e) {
				/*handled*/
			}
		}


		/**
		 * Paints the fill, then the same rounded rect again with the gradient shader, a one-pixel
		 * line just under the top edge, and a border whose width and color depend on state. The
		 * shader and stroke width are restored so the shared paint is left as found. The corner
		 * radius uses integer division: a height of 26 gives 3.
		 */
		protected void drawBackground(Canvas canvas, Paint fillPaint, Shader gradient) {

			if (_color == 0 || _type == Item.SEPARATOR)
				return;

			// set color
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(_color);

			// boundsF, already shifted by the scroll in drawItem, is what gets drawn; bounds is
			// read only for its height.
			float rRadius = bounds.height() / 8;
			canvas.drawRoundRect(boundsF, rRadius, rRadius, fillPaint);

			Shader lastShader = fillPaint.getShader();
			if (_type != Item.SEPARATOR)
				fillPaint.setShader(gradient);
			
			canvas.drawRoundRect(boundsF, rRadius, rRadius, fillPaint);
			fillPaint.setShader(lastShader);
			fillPaint.setStyle(Paint.Style.STROKE);

			// set border's color and width
			float lastWidth = fillPaint.getStrokeWidth();
			fillPaint.setStrokeWidth(1);
			fillPaint.setColor(0XBAFFFFFF);
			canvas.drawLine(boundsF.left, boundsF.top + 1, boundsF.right, boundsF.top + 1, fillPaint);
			
			// draw using appropriate color stroke
			if(state == STATE_NORMAL) {
				fillPaint.setStrokeWidth(1);
				fillPaint.setColor(0X66000000);
			}
			else {
				fillPaint.setStrokeWidth(3);
				fillPaint.setColor(0XFF141414);
			}
			
			// border
			canvas.drawRoundRect(boundsF, rRadius, rRadius, fillPaint);

			// reset stroke width
			fillPaint.setStrokeWidth(lastWidth);
		}
		
		
		/**
		 * Used for name chips: the baseline sits half the spare height above the bottom, centering
		 * the measured glyph box vertically in the chip.
		 */
		protected void drawLabel(Canvas canvas, TextPaint textPaint, float horizontalPadding, float verticalPadding, Rect textBoundsBuffer, int scrollX) {

			int len = _text.length();
			textPaint.getTextBounds(_text, 0, len, textBoundsBuffer);
			canvas.drawText(
				_text,
				bounds.left + horizontalPadding - scrollX,
				bounds.bottom - (bounds.height() - textBoundsBuffer.height()) / 2,
				textPaint);
		}
		

		protected void drawContent(
			Canvas canvas,
			TextPaint textPaint,
			float horizontalPadding,
			float verticalPadding,
			Rect textBoundsBuffer,
			int scrollX)
		{
			if (_text != null) {
				if (_type == FunctionNavigator.Item.NAME)
					this.drawLabel(canvas, textPaint, horizontalPadding, verticalPadding, textBoundsBuffer, scrollX);
				else {
					// Other chips place the baseline above the bottom by the font descent plus the
					// vertical padding, so descenders stay inside the chip.
					float desc = textPaint.descent();
					canvas.drawText(_text,
							bounds.left + horizontalPadding - scrollX,
							bounds.bottom - (desc + verticalPadding),
							textPaint);
				}
			}
		}

		
		/*
		 * Method that draws the item at its position,
		 * shifted by the current scrolling.
		 */
		protected void drawItem(
			Canvas canvas,
			TextPaint textPaint,
			Paint fillPaint,
			float horizontalPadding,
			float verticalPadding,
			Rect textBoundsBuffer,
			Shader gradient,
			int scrollX)
		{
			// bounds holds unscrolled content coordinates; the clip and boundsF are shifted left
			// by scrollX while the text routines subtract scrollX themselves. The canvas is saved
			// first and restored even if drawing throws.
			if (bounds == null)
				return; // cannot draw. Item not positioned.
			
			// save canvas state
			int counter = canvas.save();
			
			try {
				// clip specified bounds, translated relative to current scrolling
				clipRect.set(bounds);
				clipRect.offset(-scrollX, 0);
				boundsF.set(clipRect);
				canvas.clipRect(clipRect, Region.Op.INTERSECT);
	
				// draw background
				this.drawBackground(canvas, fillPaint, gradient);
				
				// draw content
				this.drawContent(canvas, textPaint, horizontalPadding, verticalPadding, textBoundsBuffer, scrollX);
			}
			catch (Throwable e) {
				/*handled*/
			}

			// restore canvas state
			canvas.restoreToCount(counter);
		}


		protected int getHeight() {
			return _height;
		}
		
		
		protected int getWidth() {
			return _width;
		}
		

		/*
		 * Method that sets item's position in the view.
		 */
		protected void setPosition(int x, int y) {
			// The Rect is created on the first call and reused afterwards; width and height must
			// already be measured.
			if (bounds == null)
				bounds = new Rect();
			bounds.set(x, y, x + _width, y + _height);
		}


		/*
		 * Method that sets item's click listener.
		 */
		public void setCallback(FormatCallback l) {
			listener = l;
		}


		/*
		 * Method that tells whether the point lies inside the item.
		 */
		protected boolean contains(int x, int y) {
			return bounds == null ? false : bounds.contains(x, y);
		}


		/*
		 * Setters
		 */


		public void setColor(int color) {
			this._color = color;
		}


		public void setOutlineColor(int color) {
			this.outlineColor = color;
		}

	} // item class


	/**
	 * Fixed-width, invisible spacer used as the placeholder: its height matches a text chip so
	 * layout centers it like the others, but it draws nothing and presses do nothing.
	 */
	static class SizedItem extends Item {

		protected int _size = 0;

		public SizedItem(int size) {
			super("", Item.PLACEHOLDER);
			_size = size;
		}


		@Override
		protected void measure(TextPaint textPaint, float horizontalPadding, float verticalPadding, Rect textBoundsBuffer) {
			
			try {
				_height = (int)(textPaint.getTextSize() + 2 * verticalPadding);
				_width = _size;
			}
			catch (Throwable e) {
				// On failure the spacer takes up no room.
				_height = 0;
				_width = 0;
			}
		}


		@Override
		protected void drawItem(Canvas c, TextPaint textPaint, Paint fillPaint, float horizontalPadding, float verticalPadding, Rect textBoundsBuffer, Shader gradient, int scrollX) {}

		@Override
		protected void onPress() {}

	}


	/**
	 * onParamSelected receives -1 whenever the press or highlight is cleared, otherwise the
	 * selected chip's selection id; onParamClick receives the chip's index among parameters, its
	 * fill color and its selection id.
	 */
	static public interface Callback {
		
		public void onNameClick();
		public void onEllipsisClick();
		public void onParamClick(int argIndex, int color, int paramID);
		public void onParamSelected(int paramID);
		
	}
	
}
