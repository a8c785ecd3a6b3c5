/*
 * Turns touch gestures, hardware keys, popup-bar clicks and toolbar commands into selection,
 * formatting and table-resize operations on a word-processor view. handleTouchDown runs a gesture
 * state machine held in gestureMode. Taps are counted into single, double and triple taps. Drags
 * on the caret or selection handles extend the selection, and edge zones start self-rescheduling
 * auto-scroll tasks. A touch held on a table border enters resize mode, which
 * showTableResizeHandles sets up and hideTableResizeHandles finishes. Key input passes either
 * through direct view navigation or through a TextKeyListener working on a lazily created editable
 * whose selection is synced with the view before and after each call. Menu and popup states are
 * rebuilt on demand from the span and paragraph properties at the cursor.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.method.MetaKeyKeyListener;
import android.text.method.TextKeyListener;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.customUi.ColorPickerDialog;
import com.fenlerel.customUi.SimpleColorPickerDialog;
import com.fenlerel.customUi.SimpleColorPickerExDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.ui.DelayedTaskRunner;
import com.fenlerel.office.ui.FileOpenTask;
import com.fenlerel.office.ui.PopupWindowHelper;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.PropertySource;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.store.DocumentOpener;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.View;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.pageView.LayoutModel;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.util.TextSearch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the listener for both colour pickers opened from onMenuItem: highlight choices arrive
 * in onColorSelected and text colours in onColorChanged. The touch helpers all read the shared
 * gestureMode, drag offsets and last touch position, so they only give correct results while
 * handleTouchDown is driving a gesture.
 */
public class WordTouchController2 extends EditorActionHandler implements ColorPickerDialog.ColorChangeListener, SimpleColorPickerDialog.ColorSelectListener
{
	/**
	 * Created lazily by getSpannable and bound to the word view. Key handling and the meta-state
	 * helpers read and write through it, onAfterMenu rebinds it to the view, and destroy releases
	 * it.
	 */
	private SpanTrackingEditable composerSpannable;
    /**
     * Obtained on the first down or move of a gesture and fed every event. It is recycled and set
     * to null on each ACTION_UP. Only its X velocity is read, to decide whether a released
     * selection handle was flung.
     */
    private VelocityTracker velocityTracker;
    /**
     * Distance from the finger to the handle anchor at the moment a handle drag starts. Later
     * touches subtract it so the handle keeps its grab offset instead of jumping under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Tolerance for the border hit tests in startHandleDrag, also used there as the upward shift
     * for the second test; updateDensity recomputes it.
     */
    protected int handleRadius; /* in points */
    /**
     * Selection saved by disable and restored by enable; -1 means nothing was saved, in which case
     * enable ends the selection instead.
     */
    private int savedSelectionStart;
	private int savedSelectionEnd;
    /**
     * Index into HighlightProperty.COLORS used by applyHighlight and the highlight icon. Index 0
     * means no highlight, both in onColorSelected and in the checked state set by onPopupBuilt.
     */
    private int highlightColorIndex;
    /**
     * ARGB colour applied by applyTextColor and painted into the text colour icon; it starts as
     * opaque black.
     */
    private int textColor;
    /*
     * 0 - idle, 1 - scrolling, 2 - selecting text, 3 - dragging the start handle,
     * 4 - dragging the end handle, 5 - touched while scrolling, 6 - dragging the caret handle,
     * 7 - resizing a table
     */
    private int gestureMode;
    
    
    /**
     * The fling animation allowed to run. Each ScrollAnimation checks that it is still this value
     * before stepping. Setting it to null, which happens on every touch event, every key press and
     * destroy, stops a running animation at its next tick.
     */
    private ScrollAnimation activeScroll;
    /**
     * Time the finger entered a top or bottom edge zone. computeScrollDelta measures elapsed time
     * from here, and it is reset only when the finger enters a zone again.
     */
    private long scrollStartTime;
    /**
     * Total auto-scroll distance already applied since scrollStartTime, so each tick returns only
     * the new increment.
     */
    private long scrollOffset;
    
	/**
	 * Position of the latest ACTION_DOWN, used for tap counting, caret proximity, long press and
	 * shift-extension.
	 */
	private int downX;
	private int downY;
	/**
	 * Last move position during a selection or caret drag. The auto-scroll tasks replay it after
	 * each scroll step, because the page moves under a finger that may be standing still.
	 */
	private int lastTouchX;
	private int lastTouchY;
	
	/**
	 * Data for a table resize gesture: the hit-test result under the finger and, for column
	 * borders, one pair per table row holding the cell that ends at the dragged border and the
	 * cell that starts there. Either entry of a pair may be null.
	 */
	public static class SelectionState
	{
		public LayoutState selectedBox;
		public ArrayList<Pair<TableCell, TableCell> > selectedRanges;			
		
		public SelectionState()
		{
			selectedRanges = new ArrayList<Pair<TableCell, TableCell> >();
		}
	}
	
	/**
	 * Non-null only from the moment startHandleDrag finds a table border until
	 * hideTableResizeHandles finishes; both the show and hide methods expect it to be set.
	 */
	protected SelectionState selectionState;
	
    /**
     * Whether this controller edits the document (true) or only reads it.
     */
    public void setEditable(boolean editable)
    {
        // Stores the flag in the inherited editMode field; nothing in this class reads it
        // directly.
        this.editMode = editable;
    }

    /**
     * Sets the starting values: highlight index 7, black text colour, a handle radius of 20, and
     * -1 as the marker for no saved selection. The three FileOpenTask subclasses only forward
     * doWork to methods of this controller; they are later posted wrapped in DelayedTaskRunner.
     */
    public WordTouchController2(WordEditor editor, Dialog dialog, WordEditorView editorView)
    {
        super(editor, dialog, editorView, true);
        this.handleRadius = 20;
        this.savedSelectionStart = -1;
        this.highlightColorIndex = 7;
        this.selectionState = null;
        this.textColor = 0xff000000;
        this.paint = new Paint();
        this.autoSelectEnabled = true;
        this.longPressRunnable = new LongPressRunnable();
        this.resultCallback = new ResultCallback(null);
        
        this.scrollDownTask = new FileOpenTask(editor)
        {
            @Override
            protected void doWork()
            {
                WordTouchController2.this.autoScrollDown();
            }
        };
                
        this.scrollUpTask = new FileOpenTask(editor)
        {
            @Override
            protected void doWork()
            {
                WordTouchController2.this.autoScrollUp();
            }
        };
        this.keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES);
        this.selectionHandleTask = new FileOpenTask(editor)
        {
            @Override
            protected void doWork()
            {
                // Runs 500 ms after startHandleDrag schedules it. ACTION_UP cancels and clears
                // pendingTask, so a finger lifted earlier leaves pendingTask null and nothing
                // happens. A finger still down switches the gesture to mode 7 and shows the resize
                // grips.
                if (pendingTask != null)
                {
                    pendingTask = null;
                    gestureMode = 7;
                    showTableResizeHandles();
                }
            }
        };
    }
    
    
    private boolean isShiftPressed()
    {
        // Reads bit 0x1 of the meta state stored on the key listener's editable, so the result
        // reflects the state TextKeyListener recorded, not the current KeyEvent.
        return(TextKeyListener.getMetaState(getSpannable()) & 0x1) != 0;
    }
    
   
    
    /**
     * Starts an animated move of the selection end to the next word end. If that end equals the
     * anchor, the selection would collapse to nothing, so it searches one word further.
     */
    private void flingForward()
    {
        View wordView = editorView.wordView;
        int docLength = wordView.getTextDocument().getLength();
        CharSequence text = wordView.getTextDocument().getText(0, docLength);
        int currentPos = this.getCursorPos();
        int newPos = TextSearch.findWordEnd(text, currentPos, false);
        if (newPos == this.getAnchorPos())
            newPos = TextSearch.findWordEnd(text, newPos, false);
        this.activeScroll = new ScrollAnimation(newPos);
        this.activeScroll.scheduleNext();
    }
    
    /**
     * Mirror of flingForward. The search starts at cursor minus one, so a cursor already at a word
     * start goes to the previous word's start. At position 0 no animation is started.
     */
    private void flingBackward()
    {
        View wordView = editorView.wordView;
        int docLength = wordView.getTextDocument().getLength();
        CharSequence text = wordView.getTextDocument().getText(0, docLength);
        int currentPos = this.getCursorPos();
        if (currentPos > 0)
        {
            int newPos = TextSearch.findWordStart(text, currentPos - 1, false);
            if (newPos == this.getAnchorPos() && newPos > 0)
                newPos = TextSearch.findWordStart(text, newPos - 1, false);
            this.activeScroll = new ScrollAnimation(newPos);
            this.activeScroll.scheduleNext();
        }
    }
    
    /**
     * Fixed end of the selection, taken as the box selection's first position, or the plain cursor
     * when nothing is selected. getCursorPos below returns the moving end the same way.
     */
    private int getAnchorPos()
    {
        View wordView = editorView.wordView;
        if (wordView.hasSelection())
        {
            return wordView.getBoxSelection().getFirstPosition()._textPos;
        }
        return wordView.getCursorPosition();
    }
    
    private int getCursorPos()
    {
        View wordView = editorView.wordView;
        if (wordView.hasSelection())
        {
            return wordView.getBoxSelection().getSecondPosition()._textPos;
        }
        return wordView.getCursorPosition();
    }

    /**
     * Applies the chosen highlight colour to the current selection or cursor span and refreshes
     * the toolbar so the highlight button shows the new state.
     */
    private void applyHighlight()
    {
        View wordView = editorView.wordView;
        wordView.setSpanProperties(new SingleElementProperties(SpanProperties.HIGHLIGHT, HighlightProperty.ofIndex(highlightColorIndex)), true);
        editor.refreshToolbar();
        
    }
    
    private void clearHighlight()
    {
        View wordView = editorView.wordView;
        wordView.setSpanProperties(new SingleElementProperties(SpanProperties.HIGHLIGHT, HighlightProperty.NONE), true);
        editor.refreshToolbar();
    }
    
    /**
     * Applies the stored text colour. Unlike the highlight methods it does not refresh the
     * toolbar; its callers do that when needed.
     */
    private void applyTextColor()
    {
        View wordView = editorView.wordView;
        wordView.setSpanProperties(new SingleElementProperties(SpanProperties.TEXT_COLOR, new ColorProperty(textColor)), true);
    }
    
    /**
     * Requires the item's icon to be a LayerDrawable whose layer at index 2 is a BitmapDrawable;
     * any other icon fails the casts. The method clears that bitmap to transparent, fills
     * editor.insetRect with the colour, and invalidates both drawables so the changed pixels are
     * drawn.
     */
    private void tintMenuIcon(MenuItem menuItem, int color)
    {
        LayerDrawable alphaDrawable = (LayerDrawable) menuItem.getIcon();
        BitmapDrawable userDrawable = (BitmapDrawable) alphaDrawable.getDrawable(2);
        Bitmap bitmap = userDrawable.getBitmap();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(editor.insetRect, paint);
        userDrawable.invalidateSelf();
        alphaDrawable.invalidateSelf();
    }
    
    /**
     * Covers modes 2, 3 and 4. Caret-handle dragging, mode 6, is left out, so callers test for it
     * separately.
     */
    private boolean isSelecting()
    {
        return gestureMode == 2 || gestureMode == 3 || gestureMode == 4;
    }
    
    /**
     * True when the finger has moved more than half the touch slop on either axis and the
     * ACTION_DOWN point lay on the caret: within that radius horizontally, and between the caret
     * top (caretY minus caret height) and caretY. For example, a touch slop of 16 gives a radius
     * of 8, so a caret at x 200 accepts down points from x 192 to 208.
     */
    private boolean isNearHandle(int dx, int dy)
    {
        boolean result = false;
        WordEditorView editorView = this.editorView;
        if (editorView.caretPos != null)
        {
            int caretX = editorView.toViewX(editorView.caretPos);
            int caretY = editorView.toViewY(editorView.caretPos.y);
            int caretHeight = editorView.getCaretYMax();
            int radius = touchSlop / 2;
            if ((dx > radius || dy > radius) && 
                    caretX - radius <= downX && downX <= caretX + radius && 
                    caretY - caretHeight <= downY && downY <= caretY)
                result = true;
        }
        return result;
    }
    
    /**
     * With selection handles active, the start handle is tested before the end handle, so where
     * they overlap the start handle wins. Otherwise only the caret handle is tested, and only if
     * it is shown. The return value says whether a drag began, and handleTouchDown uses it to
     * decide whether the touch is consumed.
     */
    private boolean tryStartDrag(int x, int y)
    {
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        if (editorView.handlesActive == true)
        {
            if (editorView.isInsideHandle(editorView.startHandlePos, x + editorView.getHandleOffsetX(), y + editorView.getNoneX()))
            {
                BoxSelection.BoxHit startHit = editorView.startHandlePos;
                int handleX = editorView.toViewX(startHit);
                int handleY = editorView.toViewY(startHit.y);
                BoxSelection.BoxHit endHit = editorView.endHandlePos;
                // The opposite handle's text index becomes the selection anchor, so extending the
                // selection to the touched handle's position leaves the other end fixed.
                int dragIndex = endHit.startIndex;
                this.gestureMode = 3;
                this.dragOffsetX = x - handleX;
                this.dragOffsetY = y - handleY;
                wordView.setSelectionAnchor(dragIndex);
                wordView.extendSelectionTo(handleX, handleY);
                int handleHeight = editorView.getHandleHeight();
                // Reserves overlay room for the handle graphic above and below. The caret variant
                // further down reserves only the caret handle's height below.
                wordView.setOverlayPadding(handleHeight, handleHeight);
                editorView.setStartHandleState(true);
                return true;
            }
            if (editorView.isInsideHandle(editorView.endHandlePos, x + editorView.getStartOffsetX(), y + editorView.getNoneY()))
            {
                BoxSelection.BoxHit startHit = editorView.startHandlePos;
                int dragIndex = startHit.startIndex;
                BoxSelection.BoxHit endHit = editorView.endHandlePos;
                int handleX = editorView.toViewX(endHit);
                int handleY = editorView.toViewY(endHit.y);
                this.gestureMode = 4;
                this.dragOffsetX = x - handleX;
                this.dragOffsetY = y - handleY;
                wordView.setSelectionAnchor(dragIndex);
                wordView.extendSelectionTo(handleX, handleY);
                int handleHeight = editorView.getHandleHeight();
                wordView.setOverlayPadding(handleHeight, handleHeight);
                editorView.setEndHandleState(true);
                return true;
            }
        }
        else if (editorView.dragHandleShown && editorView.isInsideCaret(editorView.caretPos, x + editorView.getCaretHandleOffsetX(), y + editorView.getNoneCaret()))
        {
            BoxSelection.BoxHit caretPos = editorView.caretPos;
            int handleX = editorView.toViewX(caretPos);
            int handlerY = editorView.toViewY(caretPos.y);
            this.gestureMode = 6;
            this.dragOffsetX = x - handleX;
            this.dragOffsetY = y - handlerY;
            wordView.setOverlayPadding(0, editorView.getCaretHandleHeight());
            editorView.setCaretState(true);
            return true;
        }
        return false;
    }

    /**
     * In modes 3 and 4 the stored grab offset is subtracted; in mode 2 the raw point is used. Only
     * the vertical coordinate is clamped, to 0 through height minus 1, so a finger past the top or
     * bottom edge still extends to the first or last visible line. The handle graphic gets the
     * unclamped point.
     */
    private void moveDrag(int x, int y)
    {
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        BoxSelection.BoxHit hit;
        int dragX;
        int dragY;
        if (this.gestureMode == 3)
        {
            dragX = x - this.dragOffsetX;
            dragY = y - this.dragOffsetY;
            hit = editorView.startHandlePos;
        }
        else if (this.gestureMode == 4)
        {
            dragX = x - this.dragOffsetX;
            dragY = y - this.dragOffsetY;
            hit = editorView.endHandlePos;
        }
        else
        {
            assert this.gestureMode == 2;
            dragX = x;
            hit = null;
            dragY = y;
        }
        int maxY = editorView.getHeight() - 1;
        if (dragY > maxY)
            dragY = maxY;
        else if (dragY < 0)
            dragY = 0;
        wordView.extendSelectionTo(dragX, dragY);
        if (hit != null)
        {
            editorView.updateHandlePos(hit, x - this.dragOffsetX, y - this.dragOffsetY);
        }
    }
    
    /**
     * selectRange first moves the cursor to the touched point, and the word boundaries are then
     * searched around that cursor. A selection is made only when start is less than end, so a tap
     * that yields no word leaves just the cursor.
     */
    private void selectWord(int x, int y)
    {
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        editorView.selectRange(x, y);
        int docLength = wordView.getTextDocument().getLength();
        CharSequence text = wordView.getTextDocument().getText(0, docLength);
        int cursorPos = wordView.getCursorPosition();
        int start = TextSearch.findWordStart(text, cursorPos, false);
        int end = TextSearch.findWordEnd(text, cursorPos, false);
        if (start < end)
        {
            wordView.setSelectionStart(start);
            wordView.setSelectionEnd(end);
        }
    }

    /**
     * Whether the box selection was complete is read before selectRange changes it, so scrolling
     * to the cursor depends on the state before the tap. The end is the cursor plus the paragraph
     * element length at the cursor, minus one. For example, cursor 40 with length 25 selects 40
     * through 64.
     */
    private void selectParagraph(int x, int y)
    {
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        boolean full = !wordView.getBoxSelection().isIncomplete();
        editorView.selectRange(x, y);
        int cursorPos = wordView.getCursorPosition();
        int start = wordView.getTextDocument().getParagraphStart(cursorPos, ElementPropertiesType.paragraphProperties);
        int end = cursorPos + wordView.getTextDocument().getElementLength(cursorPos, ElementPropertiesType.paragraphProperties) - 1;
        if (start < end)
        {
            wordView.setSelectionStart(start);
            wordView.setSelectionEnd(end);
            if (full == true)
                wordView.scrollToCursor();
        }
    }

    /**
     * Looks up every toolbar item once and stores the holder as the menu's tag, so later calls to
     * onPopupBuilt reuse it instead of searching again.
     */
    private MenuItemHolder buildMenuHolder(MenuBuilder menu)
    {
        MenuItemHolder holder = new MenuItemHolder();
        holder.undoItem = menu.findItemById(AppResources.AppViewIds.toolbar_undo);
        holder.redoItem = menu.findItemById(AppResources.AppViewIds.toolbar_redo);
        holder.boldItem = menu.findItemById(AppResources.AppViewIds.toolbar_bold);
        holder.italicItem = menu.findItemById(AppResources.AppViewIds.toolbar_italic);
        holder.underlineItem = menu.findItemById(AppResources.AppViewIds.toolbar_underline);
        holder.alignLeftItem = menu.findItemById(AppResources.AppViewIds.toolbar_align_left);
        holder.alignCenterItem = menu.findItemById(AppResources.AppViewIds.toolbar_align_center);
        holder.alignRightItem = menu.findItemById(AppResources.AppViewIds.toolbar_align_right);
        holder.bulletListItem = menu.findItemById(AppResources.AppViewIds.toolbar_bullet_list);
        holder.numberListItem = menu.findItemById(AppResources.AppViewIds.toolbar_number_list);
        holder.decreaseIndentItem = menu.findItemById(AppResources.AppViewIds.toolbar_decrease_indent);
        holder.increaseIndentItem = menu.findItemById(AppResources.AppViewIds.toolbar_increase_indent);
        holder.highlightItem = menu.findItemById(AppResources.AppViewIds.toolbar_highlight);
        holder.highlightArrowItem = menu.findItemById(AppResources.AppViewIds.toolbar_highlight_arrow);
        holder.textColorItem = menu.findItemById(AppResources.AppViewIds.toolbar_text_color);
        holder.textColorArrowItem = menu.findItemById(AppResources.AppViewIds.toolbar_text_color_arrow);
        holder.pasteItem = menu.findItemById(AppResources.AppViewIds.toolbar_paste);
        holder.tableDesignItem = menu.findItemById(AppResources.AppViewIds.toolbar_table_design);
        menu.setTag(holder);
        return holder;
    }

    /**
     * Edge zones are 15 pixels tall at the top and bottom of the view. A drag entering one starts
     * auto-scrolling in that direction.
     */
    private boolean isNearTop(int y)
    {
        return y < 15;
    }

    private boolean isNearBottom(int y)
    {
        return y >= editorView.getHeight() - 15;
    }

    /**
     * A self-rescheduling loop. Each run stops unless a gesture is still active and the last touch
     * is still in the bottom zone. It then scrolls by the time-based increment, re-applies the
     * drag at the last touch so the selection follows the moving content, and posts itself again
     * after 40 ms until the scroll reaches its maximum. ACTION_UP resets gestureMode to 0, which
     * ends the loop at its next run.
     */
    private void autoScrollDown()
    {
        if (gestureMode == 0 || !isNearBottom(lastTouchY))
        	return;
    	
    	WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        int scrollDelta = computeScrollDelta();
        editorView.scrollBy(0, scrollDelta);
        if (gestureMode == 6)
        {
            moveSelectionHandle(lastTouchX, lastTouchY);
        }
        else
        {
            moveDrag(lastTouchX, lastTouchY);
        }
        if (wordView.getScrollY() < wordView.getMaxScrollY())
            editorView.postDelayed(new DelayedTaskRunner(scrollDownTask), 40L);
    }

	/**
	 * Mirror of autoScrollDown for the top zone: it scrolls by the negative increment and stops at
	 * the minimum scroll position.
	 */
	private void autoScrollUp()
    {
        if (gestureMode == 0 || !isNearTop(lastTouchY))
        	return;

        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
   
	    int scrollDelta = computeScrollDelta();
	    editorView.scrollBy(0, -scrollDelta);
	    if (gestureMode == 6)
	    {
	        moveSelectionHandle(lastTouchX, lastTouchY);
	    }
	    else
	    {
	        moveDrag(lastTouchX, lastTouchY);
	    }
	    if (wordView.getScrollY() > wordView.getMinScrollY())
	        editorView.postDelayed(new DelayedTaskRunner(scrollUpTask), 40L);
    }

    // distance covered since the scroll started, with the speed growing over time
    private int computeScrollDelta()
    {
        // With integer math, offset(t) = t * ((15t/1000 + 30) >> 1) / 1000. At t = 1000 this gives
        // 1000*22/1000 = 22; at t = 2000 it gives 60, so a tick at 2000 after one at 1000 scrolls
        // 38. Early ticks are tiny: t = 40 gives 0 and t = 80 gives 1. Keeping the previous total
        // means the increments always add up exactly to offset(t).
        long t = editorView.currentTimeMs() - scrollStartTime;
        long offset1 = t * ((t * 15L / 1000L + 15L + 15L) >> 1) / 1000L;
        int result = (int) (offset1 - scrollOffset);
        scrollOffset = offset1;
        return result;
    }

	/**
	 * Caret-handle drag, mode 6. It subtracts the grab offset and clamps Y to 0 through height
	 * minus 1, moves the cursor there with selectRange, keeps the drag handles shown, and redraws
	 * the caret handle at the unclamped point.
	 */
	private void moveSelectionHandle(int x, int y)
    {
        WordEditorView editorView = this.editorView;
        int moveX = x - dragOffsetX;
        int moveY = y - dragOffsetY;
        BoxSelection.BoxHit hit = editorView.caretPos;
        int maxY = editorView.getHeight() - 1;
        if (moveY <= maxY)
        {
            if (moveY < 0)
                maxY = 0;
            else
                maxY = moveY;
        }
        editorView.selectRange(moveX, maxY);
        editorView.setDragHandlesShown(true);
        if (hit != null)
        {
            editorView.updateHandlePos(hit, x - dragOffsetX, y - dragOffsetY);
        }
    }

	/**
	 * The return value reports whether this controller consumed the event. mayShowPopup collects
	 * whether the popup bar should appear once the event is handled.
	 */
	@Override
    protected boolean handleTouchDown(MotionEvent event)
    {
        boolean mayShowPopup = false;
    	boolean consumed = true;
        // Any touch event cancels a running fling animation, because the animation checks
        // activeScroll on each tick.
        activeScroll = null;
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        int action = event.getAction();
	    int y = (int) event.getY();
	    int x = (int) event.getX();
	    switch (action)
	    {
	        case MotionEvent.ACTION_DOWN:
	        {
	        	this.editorView.dismissMenu();
	            // The table-border check runs only in page view and before gestureMode is reset.
	            // It may schedule the 500 ms task that later switches the gesture to mode 7.
	            boolean tableHandleHit = this.editorView.isPageView() ? startHandleDrag(event) : false;
	            if (this.velocityTracker == null)
	                this.velocityTracker = VelocityTracker.obtain();
	            else
	                this.velocityTracker.clear();
	            velocityTracker.addMovement(event);
	            this.downX = x;
	            this.downY = y;
	            gestureMode = 0;
	            // 15 is outside the top zone (not below 15) and, for any view taller than 30
	            // pixels, outside the bottom zone. The first move into an edge zone therefore
	            // counts as entering it and starts the auto-scroll timer.
	            lastTouchY = 15;
	            // A touch landing while content is still scrolling becomes mode 5. ACTION_UP
	            // treats that like a scroll, so a touch that only stops the scrolling is never
	            // handled as a tap.
	            if (this.editorView.isScrolling())
		    	{
		            this.gestureMode = 5;
		    	}
	            
	            // The non-short-circuit | ensures tryStartDrag runs even when a table border was
	            // hit.
	            consumed = tryStartDrag(x, y) | tableHandleHit;
	            break;
	        }
	        case MotionEvent.ACTION_MOVE:
	        {
	        	boolean stillTapping;
	        	if (this.velocityTracker == null)
                    this.velocityTracker = VelocityTracker.obtain();
                this.velocityTracker.addMovement(event);
                // Only idle gestures, or touches that began during scrolling, are classified. Once
                // a gesture has a mode it keeps it until the finger lifts.
                if (this.gestureMode != 0 && this.gestureMode != 5)
                {
                    stillTapping = false;
                }
                else
                {
                    int dx = Math.abs(this.downX - x);
                    int dy = Math.abs(this.downY - y);
                    // A move that began on the caret and has left half the slop starts text
                    // selection, unless selection handles are already active (those drags begin in
                    // tryStartDrag) or setAutoSelectEnabled turned this off.
                    if (autoSelectEnabled && !editorView.handlesActive && isNearHandle(dx, dy))
                    {
                    	// start text selection
                    	this.gestureMode = 2;
                        wordView.beginSelection();
                        stillTapping = false;
                    }
                    else if (dy <= touchSlop && dx <= touchSlop)
                    {
                        stillTapping = true;
                    }
                    else
                    {
                    	// scroll the page
                    	this.gestureMode = 1;
                        stillTapping = false;
                    }
                }
	            // Scrolls, tap candidates and mode 7 stop here; only modes 2, 3, 4 and 6 move the
	            // selection or caret.
	            if (!isSelecting() && this.gestureMode != 6)
	            {
	                consumed = stillTapping;
	                break;
	            }
	            // The was flags are read before lastTouchY is updated, so the timers start only on
	            // the move that enters a zone. The task already running keeps itself going while
	            // the finger stays inside.
	            boolean wasBottom = isNearBottom(lastTouchY);
	            boolean wasTop = isNearTop(lastTouchY);
	            lastTouchX = x;
	            lastTouchY = y;
	            if (this.gestureMode == 6)
                    moveSelectionHandle(x, y);
	            else
	            	moveDrag(x, y);
	            
	            if (isNearBottom(y))
	            {
	                if (!wasBottom)
	                {
	                    this.scrollStartTime = editorView.currentTimeMs();
	                    this.scrollOffset = 0L;
	                    editorView.postDelayed(new DelayedTaskRunner(scrollDownTask), 40L);
	                }
	            }
	            else if (isNearTop(y) && !wasTop)
                {
                    this.scrollStartTime = editorView.currentTimeMs();
                    this.scrollOffset = 0L;
                    editorView.postDelayed(new DelayedTaskRunner(scrollUpTask), 40L);
                }
	            break;
	        }
	        case MotionEvent.ACTION_UP:
	            // Lifting the finger before 500 ms cancels the pending table-resize task, so a
	            // short touch on a border never enters mode 7.
	            if (pendingTask != null)
	            {
	                pendingTask.cancel();
	                pendingTask = null;
	            }
	            if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
	            if (this.gestureMode != 0 && this.gestureMode != 7)
	            {
	                // Scrolls, including touches that began during a scroll, are left unconsumed
	                // and show no popup.
	                if (this.gestureMode == 1 || this.gestureMode == 5)
	                {
	                    mayShowPopup = false;
	                    consumed = false;
	                }
	                else if (this.gestureMode == 2)
	                {
	                    wordView.extendSelectionTo(x, y);
	                    if (wordView.hasSelection())
	                    {
	                        // snap the selection to whole words
	                        int docLength = wordView.getTextDocument().getLength();
	                        CharSequence text = wordView.getTextDocument().getText(0, docLength);
	                        int selStart = wordView.getSelectionStart();
	                        int selEnd = wordView.getSelectionEnd();
	                        // The start snaps back to its word start. The end is searched from
	                        // selEnd minus one, so a selection that already ends right after a
	                        // word is not pushed into the next word.
	                        int s1 = TextSearch.findWordStart(text, selStart, false);
	                        int e1 = TextSearch.findWordEnd(text, selEnd - 1, false);
	                        if (s1 != selStart || e1 != selEnd)
	                        {
	                            wordView.setSelectionStart(s1);
	                            wordView.setSelectionEnd(e1);
	                        }
	                    }
	                    mayShowPopup = true;
	                }
	                else
	                {
	                    // Only handle drags, modes 3 and 4, can fling.
	                    // computeCurrentVelocity(1000) gives pixels per second, which are compared
	                    // with the platform minimum fling velocity. A fast move to the right steps
	                    // one word forward and a fast move to the left one word back.
	                    boolean flung;
	                    if (this.gestureMode != 6)
	                    {
	                        velocityTracker.addMovement(event);
	                        velocityTracker.computeCurrentVelocity(1000);
	                        float xVelocity = velocityTracker.getXVelocity();
	                        float minVelocity = ViewConfiguration.get(editor).getScaledMinimumFlingVelocity();
	                        if (xVelocity >= minVelocity)
	                        {
	                            flingForward();
	                            flung = true;
	                        }
	                        else if (xVelocity <= -minVelocity)
	                        {
	                            flingBackward();
	                            flung = true;
	                        }
	                        else
	                        {
	                            flung = false;
	                        }
	                        mayShowPopup = false;
	                    }
	                    else
	                    {
	                        flung = false;
	                        mayShowPopup = true;
	                    }
	                    if (flung)
	                    {
	                        // The selection end is set to the current moving end now, and the
	                        // ScrollAnimation just started then carries it on to the word
	                        // boundary.
	                        wordView.setSelectionEnd(getCursorPos());
	                    }
	                    else if (this.gestureMode == 3)
	                    {
	                        // Without a fling, the selection is extended one last time to the
	                        // release point minus the grab offset, matching what moveDrag did
	                        // during the drag.
	                        wordView.extendSelectionTo(x - this.dragOffsetX, y - this.dragOffsetY);
	                        mayShowPopup = true;
	                    }
	                    else if (this.gestureMode == 4)
	                    {
	                        wordView.extendSelectionTo(x - this.dragOffsetX, y - this.dragOffsetY);
	                        mayShowPopup = true;
	                    }
	                    else
	                    {
	                        assert this.gestureMode == 6;
	                        editorView.selectRange(x - this.dragOffsetX, y - this.dragOffsetY);
	                        editorView.setDragHandlesShown(true);
	                    }
	                    // Clears the pressed look of whichever handle was dragged.
	                    if (this.gestureMode == 3)
	                        editorView.setStartHandleState(false);
	                    else if (this.gestureMode == 4)
	                        editorView.setEndHandleState(false);
	                    else if (this.gestureMode == 6)
	                        editorView.setCaretState(false);
	                }
	            }
	            else if (this.gestureMode == 7)
	            {
	                // Releasing a table-resize gesture applies any dragged size and hides the
	                // grips.
	                this.hideTableResizeHandles();
	                mayShowPopup = false;
	                consumed = false;
	            }
	            else if (this.editorView.isPopupShown() == false)
	            {
                    if (this.isShiftPressed() == false && wordView.isExtendingSelection() == false)
                    {
                        long t = editorView.currentTimeMs();
                        boolean firstTap;
                        // A release counts as another tap in the same series when it comes within
                        // 500 ms of the previous one and within the touch slop of its down point;
                        // otherwise the count restarts at 1. A fourth quick tap makes the count 4,
                        // which no case below handles.
                        if (t - lastTapTime < 500L && Math.abs(downX - lastTapX) <= touchSlop && Math.abs(downY - lastTapY) <= touchSlop)
                        {
                            ++this.tapCount;
                            firstTap = false;
                        }
                        else
                        {
                            this.tapCount = 1;
                            firstTap = true;
                        }
                        this.lastTapTime = t;
                        this.lastTapX = downX;
                        this.lastTapY = downY;
                        switch (tapCount)
                        {
                            case 1:
                                this.handleSingleTap(this.downX, this.downY);
                                break;
                            case 2:
                                this.handleDoubleTap(this.downX, this.downY);
                                break;
                            case 3:
                                this.handleTripleTap(this.downX, this.downY);
                                break;
                        }
                        // The long-press runnable is posted only on the first tap. It fires 500 ms
                        // later and dispatches on tapCount at that moment, so taps added in
                        // between turn it into the double- or triple-tap timeout instead of a long
                        // press.
                        if (firstTap == true)
                            editor.getHandler().postDelayed(longPressRunnable, 500L);
                        mayShowPopup = false;
                    }
                    else
                    {
                        // With shift held or extend mode on, a tap extends the selection to the
                        // tapped point, first starting a selection if none exists, and then shows
                        // the popup.
                        if (!wordView.hasSelection())
                            wordView.beginSelection();
                        wordView.extendSelectionTo(downX, downY);
                        mayShowPopup = true;
                    }
	            }
	            else
	            {
	                consumed = false;
                	mayShowPopup = false;
	            }
	            
	            // Runs on every release: the tracker is recycled and the mode goes back to 0,
	            // which also stops any auto-scroll loop still posted.
	            if (velocityTracker != null)
	                velocityTracker.recycle();
	            this.velocityTracker = null;
	            this.gestureMode = 0;
	            // After a consumed gesture, shift and other meta states are advanced as after a
	            // key press, locked states are cleared, and the view is updated with the result.
	            if (consumed)
	            {
	                SpanTrackingEditable spannable = getSpannable();
	                MetaKeyKeyListener.adjustMetaAfterKeypress(spannable);
	                clearMetaState(spannable);
	                updateMetaState();
	                editorView.updateDocumentAsync();
	            }
	            break;
	        // ACTION_CANCEL resets the gesture mode; every event not handled above is left
	        // unconsumed.
	        default:
	            if (action == MotionEvent.ACTION_CANCEL)
	                this.gestureMode = 0;
	            consumed = false;
	    }
        if (mayShowPopup == true)
            this.editorView.showPopupDelayed();
                
        return consumed;
    }
    
    /**
     * Hit-tests the touch point with handleRadius tolerance. If no table span is found, it tries
     * again handleRadius above, keeping that second result only when its span end is 4. On a hit
     * it records the state, replaces any pending task, and schedules selectionHandleTask for 500
     * ms later.
     */
    private boolean startHandleDrag(MotionEvent event)
    {
        int contentY = (int) event.getY();
        int contentX = (int) event.getX();
        LayoutState state = editorView.wordView.hitTest(contentX, contentY, handleRadius);
        if (state.span == null)
        {
            state = editorView.wordView.hitTest(contentX, contentY - handleRadius, handleRadius);
            if (state.span != null && state.span.end != 4)
                state.span = null;
        }
        if (state.span != null)
        {
        	this.selectionState = new SelectionState();
        	this.selectionState.selectedBox = state;
            if (pendingTask != null)
                pendingTask.cancel();
          
            this.touchDownX = contentX;
            this.touchDownY = contentY;
            pendingTask = new DelayedTaskRunner(selectionHandleTask);
            editorView.wordView.getScheduler().schedule(pendingTask, 500L);
            return true;
        }
        return false;
    }
    
    /**
     * When the controller is shown, an existing selection gets its handles; otherwise any
     * selection mode is ended.
     */
    @Override
    public void onShow()
    {
        WordEditorView editorView = this.editorView;
        if (editorView.wordView.hasSelection())
            editorView.onHandlesShown();
        else
            editorView.endSelection();
    }
    
    @Override
    public void onHide()
    {
        WordEditorView editorView = this.editorView;
        editorView.clearSelectionAndHide();
        editorView.onHandlesHidden();
    }
    
	/**
	 * Refreshes the toolbar and redraws the cursor before a menu opens.
	 */
	@Override
    public void onBeforeMenu()
    {
        super.onBeforeMenu();
        editor.getToolbar().update();
        editorView.wordView.invalidateCursor();
    }

    @Override
    public void onAfterMenu()
    {
    	// A menu may have bound the shared editable elsewhere, so it is rebound to the word view
    	// afterwards.
    	super.onAfterMenu();
        if (composerSpannable != null)
            composerSpannable.setEditorView(editorView.wordView);
    }
    
    @Override
    public EditorActionHandler.PopupBarClickListener createPopupListener()
    {
        return new PopupClickListener();
    }

    /**
     * Finishes any open action mode. onDocumentChanged then drops the reference, so the next
     * onSelectionMoved starts a fresh one.
     */
    @Override
    public void onSelectionChanged()
    {
    	if (actionMode != null)
        	actionMode.finish();
    	
    	onDocumentChanged();
    }
    
    @Override
    public void onDocumentChanged()
    {
    	actionMode = null;
    }
    
    /**
     * Span end values other than 1 and 2 size by row height; end values 1 and 2 size by the widths
     * around a column border. If the computed row index is negative the method returns after the
     * grips view has already been cleared and made visible.
     */
    public void showTableResizeHandles()
    {
    	if (selectionState != null && selectionState.selectedBox.span != null)
		{
	    	// show the resizing grips
	        editorView.tableResizeView = (TableResizeView) editor.findViewById(AppResources.AppViewIds.table_resize_view);
	        LayoutState tableHit = selectionState.selectedBox;
	        LayoutState.BoxSpan tableEnd = selectionState.selectedBox.span;
	        // This choice decides both the x coordinate and the scaling used when configuring the
	        // grips: xr with vertical scaling for end values 3 and 4, xl with horizontal scaling
	        // otherwise.
	        boolean vertical = tableEnd.end == 3 || tableEnd.end == 4;
	        editorView.tableResizeView.clear();
	        editorView.tableResizeView.setVisibility(android.view.View.VISIBLE);
	        
	        int prevSize = -1;
	        int nextSize = -1;
	        if (tableEnd.end != 1 && tableEnd.end != 2)
	        {
	        	TableLayout tableRow = selectionState.selectedBox.getTableRow();
	        	TableCell cell = selectionState.selectedBox.getLineMarker();
	            int count;
	            // A border with end value 4 on a cell with a cell span uses the row of the cell at
	            // the span's end; end value 3 uses the row above the touched cell; any other value
	            // uses the touched cell's own row.
	            if (tableEnd.end == 4 && tableHit.getLineMarker().hasCellSpan())
	            {
	                count = tableRow.getRowOfCell(tableRow.getCell(tableHit.getLineMarker().getCellEnd()));
	            }
	            else if (tableEnd.end == 3)
	            {
	                count = tableRow.getRowOfCell(cell) - 1;
	            }
	            else
	            {
	                count = tableRow.getRowOfCell(cell);
	            }
	            if (count < 0)
	                return;
	            prevSize = tableRow.getRowHeight(count);
	            nextSize = -1;
	        }
	        else
	        {
	        	TableLayout tableSpan = tableEnd.spanBox;
	            // Finds the touched cell from the cursor index minus the span's left offset.
	            // findRowIndex returns its row and writes its position within that row into
	            // cellInRow.
	            TableCell end = (TableCell) tableSpan.cursorAt(tableEnd.index - tableEnd.left).peek();
	            int colIndex = tableSpan.getCellIndex(end);
	            int col = tableSpan.getCellIndex(end);
	            IntRef cellInRow = new IntRef();
	            int r = tableSpan.findRowIndex(col, cellInRow);
	            // horizontal position of the dragged border
	            float summedDistance = 0.0f;
	            // Adding the widths of the cells before it in the row gives the cell's left edge.
	            // For widths 100, 150 and 80 with the touched cell second, the sum is 100.
	            for (int cellIndex = 0; cellIndex < cellInRow._value; cellIndex++)
	            {
	            	summedDistance += (float) tableSpan.getCell(tableSpan.rows[r][cellIndex]).width();
	            }
	            int nextColIndex;
	            // End value 1 treats the border as the cell's left side: the previous column
	            // becomes colIndex and this one nextColIndex, and with no cell before it colIndex
	            // becomes -1. Other values use the right side, with a next column only when
	            // another cell follows in this row.
	            if (tableEnd.end == 1)
	            {
	            	if (cellInRow._value > 0)
	            	{
	            		nextColIndex = colIndex;
	            		colIndex--;
	            	}
	            	else
	            	{
	            		nextColIndex = colIndex;
	            		colIndex = -1;
	            	}
	            }
	            else
	            {
	            	nextColIndex = cellInRow._value + 1 < tableSpan.rows[r].length ? colIndex + 1 : -1;
	            }
	            
	            if (tableEnd.end == 2)
	            {
	                // For end value 2 the touched cell's width is added, moving the border to its
	                // right edge; in the example above 100 + 150 = 250.
	                summedDistance += (float) tableSpan.getCell(col).width();
	            }
	            
	            // The pairs are rebuilt on each call, so they always match the border just
	            // touched.
	            selectionState.selectedRanges.clear();
	            for (int i = 0; i < tableSpan.rows.length; i++)
	            {
	            	float distance = 0.0f;
	            	int j = 0;
	            	TableCell cellAfter = null;
	            	TableCell cellBefore = null;
	            	// Walks each row, adding up widths until it passes the border. With the border
	            	// at 250, a row with widths 120, 130 and 80 gets cellBefore at j = 1, since
	            	// 120 + 130 = 250, and cellAfter at j = 2, which starts at 250.
	            	while (j < tableSpan.rows[i].length)
	                {
	                	TableCell nextCell = tableSpan.getCell(tableSpan.rows[i][j]);
	                	float nextDistance = tableSpan.getCell(tableSpan.rows[i][j]).width(); 
	                	
	                	if (tableSpan.rows[i][j] == colIndex)
	                	{
	                		// prevSize and nextSize are content widths, meaning the cell width
	                		// minus its left and right padding, taken from whichever row holds
	                		// those column indices.
	                		prevSize = nextCell.width() - nextCell.getLeftPadding() - nextCell.getRightPadding();
	                	}
	                	
	                	if (tableSpan.rows[i][j] == nextColIndex)
	                	{
	                		nextSize = nextCell.width() - nextCell.getLeftPadding() - nextCell.getRightPadding();
	                	}
	                	
	                	// The 0.001 tolerance keeps float width sums that differ only by rounding
	                	// counted as equal.
	                	if (Math.abs(distance - summedDistance) < 0.001)
	                	{
	                		// the cell starts at the border
	                		cellAfter = nextCell;
	                	}
	                	else if (Math.abs(distance + nextDistance - summedDistance) < 0.001)
	                	{
	                		// the cell ends at the border
	                		cellBefore = nextCell;
	                	}
	                	else if (distance > summedDistance)
	                	{
	                		break;
	                	}
	                	
	                	j++;
	                	distance += nextDistance;
	                }
	            	// A pair is added for every row even when neither cell was found, for example
	            	// where one wide cell spans the border, so the list stays one entry per row.
	            	selectionState.selectedRanges.add(new Pair<TableCell, TableCell>(cellBefore, cellAfter));
	            }
	        }
	
	        
	        IntRef xl = new IntRef();
	        IntRef xr = new IntRef();
	        // Writes the left and right x bounds of the table span into xl and xr.
	        editorView.wordView.computeBounds(tableEnd.count, tableEnd.depth - 1,  null, xl, xr);
	        if (vertical == false)
	        {
	            // -1 marks a missing neighbour and is passed on unscaled; the other sizes are
	            // converted from model units to view units.
	            editorView.tableResizeView.configure(xl._value, vertical, prevSize == -1 ? -1 : editorView.wordView.scaleXToView(prevSize), 
	            		nextSize == -1 ? -1 : editorView.wordView.scaleXToView(nextSize));
	        }
	        else
	        {
	            editorView.tableResizeView.configure(xr._value, vertical, prevSize == -1 ? -1 : editorView.wordView.scaleYToView(prevSize), 
	            		nextSize == -1 ? -1 : editorView.wordView.scaleYToView(nextSize));
	        }
		}
    	else
    	{
    		assert false;
    	}
	}
    
    
    /**
     * Applies a resize only when the grips view reports a drag. In every case it then hides the
     * grips and clears both tableResizeView and selectionState, so a later gesture starts from
     * nothing.
     */
    public void hideTableResizeHandles()
    {
    	if (selectionState != null && selectionState.selectedBox.span != null)
		{
	        LayoutState.BoxSpan end = selectionState.selectedBox.span;
	       
	        if (editorView.tableResizeView.dragging)
	    	{
	            int size;
	            
	            if (end.end != 1 && end.end != 2)
	            {
	                // For end values other than 1 and 2, the drag delta is converted with the
	                // horizontal scale and added to end.extra, minus the padding and margins of
	                // the first cell in row end.flags. layoutModel is computed only for the
	                // assertion.
	                int widthChange = editorView.wordView.scaleXToModel(editorView.tableResizeView.getDragDelta());
	                LayoutModel layoutModel = editorView.wordView instanceof PageView ? ((PageView) editorView.wordView).getPages() : null;
	                assert layoutModel != null;
	                
	                TableLayout row = end.spanBox;
	                TableCell firstCell = row.getCell(row.rows[end.flags][0]);
	                size = end.extra - firstCell.getRightPadding() - firstCell.getBottomMargin() - firstCell.getTopPadding() - firstCell.getTopMargin() + widthChange;
	            }
	            else
	            {
		           // For end values 1 and 2 the size is just the drag delta converted to model
		           // units.
		           size = editorView.wordView.scaleYToModel(editorView.tableResizeView.getDragDelta());
	            }
	            
	            editorView.wordView.applyResize(selectionState, size);
	        }
	    	
	    	editorView.tableResizeView.setVisibility(android.view.View.INVISIBLE);
	    	editorView.tableResizeView = null;
	    	selectionState = null;
		}
    	else
    	{
    		assert false;
    	}
    }
    

    /**
     * Runs every time the popup toolbar is built. It does nothing without a document, and
     * otherwise reuses the holder cached on the menu tag.
     */
    @Override
    public void onPopupBuilt(MenuBuilder menu)
    {
        View wordView = editorView.wordView;
        DocumentModel document = editor.document;
        boolean hasDocument = document != null ? true : false;
        if (hasDocument)
        {
            MenuItemHolder holder = (MenuItemHolder) menu.getTag();
            if (holder == null)
                holder = buildMenuHolder(menu);
            PropertySource props = wordView.getSpanProperties();
            holder.undoItem.setEnabled(true);
            holder.redoItem.setEnabled(true);
            // The redo item's checked state follows whether formatPainterPosition is set, that is,
            // not -1.
            holder.redoItem.setChecked(formatPainterPosition != -1);
            holder.boldItem.setEnabled(true);
            BooleanProperty bp = (BooleanProperty) props.getProperty(SpanProperties.BOLD);
            // A missing property counts as off, so an unformatted span shows bold, italic and
            // underline unchecked.
            boolean checked = bp != null && bp.getValue() == true;
            holder.boldItem.setChecked(checked);
            holder.italicItem.setEnabled(true);
            bp = (BooleanProperty) props.getProperty(SpanProperties.ITALIC);
            checked = bp != null && bp.getValue() == true;
            holder.italicItem.setChecked(checked);
            holder.underlineItem.setEnabled(true);
            IntProperty ip = (IntProperty) props.getProperty(SpanProperties.UNDERLINE);
            checked = ip != null && ip.getValue() != 0;
            holder.underlineItem.setChecked(checked);
            ParagraphPropertiesReader paraProps = wordView.getParagraphProperties();
            // paragraph alignment
            ip = (IntProperty) paraProps.getProperty(208);
            holder.alignLeftItem.setEnabled(true);
            // Each alignment button is checked only for its own value, 0, 1 or 2; with no
            // alignment property none of them is checked.
            holder.alignLeftItem.setChecked(ip != null && ip.getValue() == 0);
            holder.alignCenterItem.setEnabled(true);
            holder.alignCenterItem.setChecked(ip != null && ip.getValue() == 1);
            holder.alignRightItem.setEnabled(true);
            holder.alignRightItem.setChecked(ip != null && ip.getValue() == 2);
            
            boolean hasNumList = false;
            boolean hasBulletList = false;
            // A paragraph counts as a list only with a non-negative list id and non-null list
            // level properties.
            int listId = paraProps.getListId();
            if (listId >= 0)
            {
                ListLevelProperties levels = paraProps.getListLevels();
                if (levels != null)
                {
                    // Any paragraph with list level properties counts as a list. Its number
                    // format decides numbered versus bullet (23).
                    hasNumList = levels.getFormatType() != 23;
                    hasBulletList = true;
                }
            }
            holder.bulletListItem.setEnabled(true);
            holder.bulletListItem.setChecked(hasBulletList && !hasNumList);
            holder.numberListItem.setEnabled(true);
            holder.numberListItem.setChecked(hasBulletList && hasNumList);
            holder.decreaseIndentItem.setEnabled(true);
            holder.increaseIndentItem.setEnabled(true);
            HighlightProperty hp = (HighlightProperty) props.getProperty(SpanProperties.HIGHLIGHT);
            // With no highlight property the span's index is 0, and the button is checked only
            // when the span's index equals the chosen index and is not 0.
            int colorIndex = hp != null ? hp.getIndex() : 0;
            holder.highlightItem.setEnabled(true);
            int color = HighlightProperty.COLORS[highlightColorIndex];
            // The cached colours are fields of the holder and start at 0, so the first build tints
            // the icon unless the colour itself is 0; after that the bitmap is redrawn only when
            // the colour changes.
            if (color != holder.cachedHighlightColor)
            {
                tintMenuIcon(holder.highlightItem, color);
                holder.cachedHighlightColor = color;
            }
            holder.highlightItem.setChecked(colorIndex == highlightColorIndex && colorIndex != 0);
            holder.highlightArrowItem.setEnabled(true);
            holder.textColorItem.setEnabled(true);
            if (textColor != holder.cachedTextColor)
            {
                tintMenuIcon(holder.textColorItem, textColor);
                holder.cachedTextColor = textColor;
            }
            holder.textColorArrowItem.setEnabled(true);
            // Paste is always made visible, but it is enabled only when the editor reports
            // spelling enabled.
            holder.pasteItem.setVisible(true);holder.pasteItem.setEnabled(editor.isSpellingEnabled());
            // the table design dialog edits the table at the cursor
            holder.tableDesignItem.setEnabled(wordView.isInTable());
            holder.tableDesignItem.setVisible(true);
            // The property source is cast to RunPropertiesResolver, so the style spinners get
            // updated only when the panel is visible.
            if (editor.isPanelVisible())
                editor.updateStyleSpinners((RunPropertiesResolver) props, paraProps);
        }
    }
    
    @Override
    protected void updateDensity(float density)
    {
        super.updateDensity(density);
        // Converts the 20-unit radius by density / 72 and truncates. A density of 144 gives 40,
        // and a density of 72 keeps 20.
        handleRadius = (int) (20.0f * density / 72.0);
    }
    
    @Override
    public void onSelectionMoved(int x, int y)
    {
        // Starts one action mode anchored at the given point and keeps it until onSelectionChanged
        // finishes it.
        if (actionMode == null)
        {
        	actionMode = editor.startActionMode(new ImageActionModeCallback(editor, x, y));
        }
    }
    

    /**
     * selectTextRange runs while layout is suppressed, and layout is resumed before the busy
     * check. Drag handles appear only if layout is not busy; otherwise the graphic-edit state is
     * reported as off.
     */
    protected void handleSingleTap(int viewX, int viewY)
    {
        editorView.setPendingUpdate(false);
        editorView.wordView.setLayoutSuppressed(true);
        editorView.selectTextRange(viewX, viewY, false);
        editorView.wordView.setLayoutSuppressed(false);
        if (!editorView.wordView.isLayoutBusy())
        {
            editorView.setDragHandlesShown(true);
        }
        else
        {
            editorView.onGraphicEditStateChanged(false, false);
        }
    }
    
    protected void handleDoubleTap(int x, int y)
    {
    	editorView.dismissMenu();
    	// Closes any menu, selects the word under the point, and shows the handles only if a word
    	// was actually selected.
    	selectWord(x, y);
        if (editorView.hasSelection())
            editorView.onHandlesShown();
    }
    
    /**
     * Called from LongPressRunnable 500 ms after the first tap of a series that ended at two taps;
     * only the popup is shown. onTripleTapTimeout below does the same for three taps.
     */
    protected void onDoubleTapTimeout(int x, int y)
    {
        editorView.showPopupDelayed();
    }
    
    protected void handleTripleTap(int x, int y)
    {
        // Shows the handles even when the paragraph range was empty and no selection was made.
        selectParagraph(x, y);
        editorView.onHandlesShown();
    }
    
    protected void onTripleTapTimeout(int x, int y)
    {
        editorView.showPopupDelayed();
    }
    
    
    @Override
    public void onColorSelected(int color, boolean hasColor)
    {
        if (hasColor)
            highlightColorIndex = HighlightProperty.indexOfColor(color);
        else
            highlightColorIndex = 0;
        applyHighlight();
        editor.refreshToolbar();
    }
    
    

    /**
     * Paste is enabled only when a DocumentOpener opens and reports text. An IOException leaves it
     * disabled, and the opener is closed on every path.
     */
    @Override
    public void prepareMenu(Menu menu)
    {
        DocumentModel document = editor.document;
        boolean modifiable = document != null;
        boolean hasText = false;
        if (modifiable)
        {
        	DocumentOpener opener = new DocumentOpener(editor);
	        try
	        {
	            opener.open();
	            hasText = opener.hasText();
	        }
	        catch (IOException e)
	        {
	            if (DebugFlags.debug)
	            {
	                e.printStackTrace();
	            }
	        }
	        finally
	        {
	        	opener.close();
	        }
        }
        menu.findItem(AppResources.AppViewIds.menu_paste).setEnabled(hasText);
        View wordView = editorView.wordView;
        
        // Go to page is enabled only for a document with a previous or next page; the lookup may
        // return null, so the item is touched only when present.
        boolean nodeHasPages = modifiable && (wordView.hasPrevPage() || wordView.hasNextPage());
        // go to page: no item on this screen's menus
        com.actionbarsherlock.view.MenuItem goToPage = menu.findItem(AppResources.AppViewIds.menu_go_to_page);
        if (goToPage != null)
            goToPage.setEnabled(nodeHasPages);
        // Cut and copy need a document plus either a non-empty box selection or a page index other
        // than -1.
        boolean b3 = modifiable
            && (!wordView.getBoxSelection().isEmpty() || wordView.getPageIndex() != -1);
        menu.findItem(AppResources.AppViewIds.menu_cut).setEnabled(b3);
        menu.findItem(AppResources.AppViewIds.menu_copy).setEnabled(b3);
        menu.findItem(AppResources.AppViewIds.menu_insert).setEnabled(modifiable && wordView.isInteractive());
        menu.findItem(AppResources.AppViewIds.menu_table).setEnabled(modifiable && wordView.isInTable());
        menu.findItem(AppResources.AppViewIds.menu_format).setEnabled(modifiable);
        menu.findItem(AppResources.AppViewIds.menu_tools).setEnabled(modifiable);
        // The go-to item is enabled only when the document has bookmarks; camera insertion is
        // shown only when image capture is available.
        boolean isFilePresent = modifiable && !wordView.getBookmarks().isEmpty();
        menu.findItem(AppResources.AppViewIds.menu_go_to_item).setEnabled(isFilePresent);
        menu.findItem(AppResources.AppViewIds.menu_insert_camera_picture).setVisible(editor.imageCapture.isAvailable());
    }
   
    @Override
    public void updatePopupBar(PopupWindowHelper popupWindow)
    {
        // After the base class updates the bar, each optional item is shown or removed (GONE,
        // taking no space) to match the current selection, document text, format painter, table
        // and link state.
        super.updatePopupBar(popupWindow);
        boolean hasText = editorView.hasSelection();
        if (hasText)
        {
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_cut, android.view.View.VISIBLE);
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_copy, android.view.View.VISIBLE);
        }
        else
        {
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_cut, android.view.View.GONE);
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_copy, android.view.View.GONE);
        }
        
        if (editorView.hasDocumentText())
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_paste, android.view.View.VISIBLE);
        else
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_paste, android.view.View.GONE);
    
        
        if (formatPainterPosition != -1)
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_apply_formatting, android.view.View.VISIBLE);
        else
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_apply_formatting, android.view.View.GONE);
        
        
        if (editor.document !=null && editorView.wordView.isInTable())
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_table_design, android.view.View.VISIBLE);
        else
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_table_design, android.view.View.GONE);
        
        if (getLinkUrl() != null)
        {
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_edit_link, android.view.View.VISIBLE);
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_remove_link, android.view.View.VISIBLE);
        }
        else
        {
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_edit_link, android.view.View.GONE);
        	popupWindow.setItemVisibility(AppResources.AppViewIds.popup_remove_link, android.view.View.GONE);
        }
    }
    
    public void setAutoSelectEnabled(boolean enabled)
    {
        // When off, dragging away from the caret no longer starts text selection in
        // handleTouchDown.
        autoSelectEnabled = enabled;
    }

	@Override
    public void onColorChanged(int color)
    {
        // Text colour picker callback: it stores the colour, applies it to the selection, and
        // refreshes the toolbar so the icon is repainted.
        textColor = color;
        applyTextColor();
        editor.refreshToolbar();
    }
	
    /**
     * Self-posting auto-scroll tasks; destroy nulls both.
     */
    private FileOpenTask scrollDownTask;
    private FileOpenTask scrollUpTask;
    private FileOpenTask selectionHandleTask;
    private TextKeyListener keyListener;
    /**
     * State of the tap series: tapCount is read later by LongPressRunnable, and the last tap's
     * time and down point decide whether the next release continues the series.
     */
    private int tapCount;
    private long lastTapTime;
    private int lastTapX;
    private int lastTapY;
    protected boolean autoSelectEnabled;
    private Paint paint;
    /**
     * Passed to showSoftInput by onLongPress; its refresh flag is set just before each use.
     */
    ResultCallback resultCallback;
    private LongPressRunnable longPressRunnable;
        
	
	/**
	 * Toolbar items found once by buildMenuHolder, plus the last colours painted into the
	 * highlight and text colour icons, so onPopupBuilt can skip repainting an unchanged colour.
	 */
	static class MenuItemHolder
    {
        public MenuItem undoItem;
        public MenuItem redoItem;
        public MenuItem decreaseIndentItem;
        public MenuItem increaseIndentItem;
        public MenuItem boldItem;
        public MenuItem italicItem;
        public MenuItem underlineItem;
        public MenuItem alignLeftItem;
        public MenuItem alignCenterItem;
        public MenuItem alignRightItem;
        public MenuItem bulletListItem;
        public MenuItem numberListItem;
        public MenuItem highlightItem;
        public MenuItem highlightArrowItem;
        public int cachedHighlightColor;
        public MenuItem textColorItem;
        public MenuItem textColorArrowItem;
        public MenuItem pasteItem;
        public MenuItem tableDesignItem;
        public int cachedTextColor;       
    }
    
    class PopupClickListener extends EditorActionHandler.PopupBarClickListener
    {
        PopupClickListener()
        {
            super();
        }
        
        @Override
        public void onClick(android.view.View view)
        {
        	// Each recognised button logs an analytics event and then runs its action.
        	// super.onClick runs afterwards for every click, including ids not matched here.
        	int id = view.getId();
            if(id == AppResources.AppViewIds.popup_cut)
            {
            	Analytics.trackEvent("Word", "popupbar", "cut");
                cut();
            }
            else if(id == AppResources.AppViewIds.popup_copy)
            {
            	Analytics.trackEvent("Word", "popupbar", "copy");
                copy();
            }
            else if(id == AppResources.AppViewIds.popup_paste)
            {
            	Analytics.trackEvent("Word", "popupbar", "paste");
                paste();
            }
            else if(id == AppResources.AppViewIds.popup_apply_formatting)
            {
            	Analytics.trackEvent("Word", "popupbar", "apply_formating");
                applyFormatPainter();
            }
            else if(id == AppResources.AppViewIds.popup_table_design)
            {
            	Analytics.trackEvent("Word", "popupbar", "table_design");
                editor.openTableDesign();
            }
            else if(id == AppResources.AppViewIds.popup_edit_link)
            {
            	Analytics.trackEvent("Word", "popupbar", "edit_link");
                editorView.showHyperlinkDialog();
            }
            else if(id == AppResources.AppViewIds.popup_remove_link)
            {
            	Analytics.trackEvent("Word", "popupbar", "remove_link");
                editorView.selectHyperlink();
            }
            super.onClick(view);
        }
    }
    
    /**
     * Created with a null handler, so in the platform ResultReceiver onReceiveResult runs on
     * whichever thread sends the result.
     */
    class ResultCallback extends ResultReceiver
    {
        protected boolean refreshEnabled;
        
        public ResultCallback(Handler handler)
        {
            super(handler);
            refreshEnabled = true;
        }
        
        public void setRefreshOnResult(boolean refresh)
        {
            refreshEnabled = refresh;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            // Result code 2 only marks an update as pending; any other code shows the popup,
            // unless refreshEnabled was turned off for this request.
            if (resultCode == 2)
                editorView.setPendingUpdate(true);
            else if (refreshEnabled)
                editorView.showPopupDelayed();
        }
    }
    
    /**
     * refreshEnabled is set true here and never changed in this class, so the long press always
     * passes true.
     */
    class LongPressRunnable implements Runnable
    {
        protected boolean refreshEnabled;
        
        LongPressRunnable()
        {
            refreshEnabled = true;
        }

        @Override
        public void run()
        {
            // Dispatches on tapCount as it stands 500 ms after the first tap. A count of 4 or more
            // does nothing.
            switch (tapCount)
            {
                case 1:
                    WordTouchController2.this.onLongPress(downX, downY, refreshEnabled);
                    break;
                case 2:
                    WordTouchController2.this.onDoubleTapTimeout(downX, downY);
                    break;
                case 3:
                    WordTouchController2.this.onTripleTapTimeout(downX, downY);
                    break;
            }
        }
    }
    
    
    
    /**
     * Skipped while layout is busy. When the view is not scrolling it requests the soft keyboard,
     * and the result callback then decides whether the popup appears; while scrolling it only
     * shows the popup.
     */
    protected void onLongPress(int x, int y, boolean refreshEnabled)
    {
        if (!editorView.wordView.isLayoutBusy())
        {
            if (!editorView.isScrolling())
            {
                resultCallback.setRefreshOnResult(refreshEnabled);
                editorView.showSoftInput(resultCallback);
            }
            else if (refreshEnabled == true)
            {
                editorView.showPopupDelayed();
            }
        }
    }
    
    /**
     * Animates the selection end toward targetPos one posted frame every 40 ms. The duration is 40
     * ms per character, capped at 1000 ms: moving 12 characters takes 480 ms, while 30 characters
     * would take 1200 ms and are capped.
     */
    class ScrollAnimation implements Runnable
    {
        int targetPos;
        int _startPos;
        long startTime;
        long duration;
      
        
        ScrollAnimation(int destination)
        {
            this.targetPos = destination;
            this._startPos = getCursorPos();
            this.startTime = editorView.currentTimeMs();
            this.duration = Math.abs(targetPos - _startPos) * 40;
            if (duration > 1000L)
                duration = 1000L;
        }
        
        void scheduleNext()
        {
            editorView.postDelayed(this, 40L);
        }
        
        @Override
        public void run()
        {
            if (editorView != null)
            {
                int pos = getCursorPos();
                // Keeps stepping only while this is still activeScroll, the end has not reached
                // the target, and the end has not moved past the target in the direction of
                // travel. Forward moves stop once pos exceeds the target, and backward moves once
                // it drops below. When stepping stops for any of these reasons, the popup is
                // shown.
                if (activeScroll == this && targetPos != pos && (pos >= targetPos || _startPos <= targetPos) && (pos <= targetPos || _startPos >= targetPos))
                {
                    WordEditorView editorView = WordTouchController2.this.editorView;
                    View wordView = editorView.wordView;
                    long dt = editorView.currentTimeMs() - startTime;
                    // Linear interpolation over the elapsed time, for example start 100, target
                    // 112, 240 ms into a 480 ms run gives 100 + 240*12/480 = 106. After the
                    // duration it jumps to the target.
                    int scrollPos = dt < duration ? _startPos + (int) (dt * (targetPos - _startPos) / duration) : targetPos;
                    if (pos != scrollPos)
                    {
                        if (!wordView.hasSelection())
                            wordView.beginSelection();
                        wordView.setSelectionEnd(scrollPos);
                    }
                    scheduleNext();
                }
                else
                    WordTouchController2.this.editorView.showPopupDelayed();
            }
        }
    }
    
    @Override
    public void onMenuItem(int actionId, boolean checked)
    {
    	// The arrow buttons open the pickers with this controller as listener. The highlight
    	// button clears the highlight when it was checked and applies the stored colour otherwise.
    	// The text colour button reapplies the stored colour. Every other id is passed to
    	// handleCommand.
    	if (actionId == AppResources.AppViewIds.toolbar_highlight_arrow)
        {
    		Analytics.trackEvent("Word", "toolbar", "highlight_arrow");
            SimpleColorPickerDialog.create(editor, this).show();
        }
        else if (actionId == AppResources.AppViewIds.toolbar_text_color_arrow)
        {
        	Analytics.trackEvent("Word", "toolbar", "text_color_arrow");
            SimpleColorPickerExDialog.create(editor, this).show();
        }
        else if (actionId == AppResources.AppViewIds.toolbar_highlight)
        {
        	Analytics.trackEvent("Word", "toolbar", "highlight");
            if (checked)
                clearHighlight();
            else
                applyHighlight();
        }
        else if (actionId == AppResources.AppViewIds.toolbar_text_color)
	    {
	    	Analytics.trackEvent("Word", "toolbar", "text_color");
        	applyTextColor();
	    }
        else if (actionId == AppResources.AppViewIds.toolbar_table_design)
        {
            // the same dialog as the popup bar's table design
            Analytics.trackEvent("Word", "toolbar", "table_design");
            editor.openTableDesign();
        }
        else
        {	    
            this.handleCommand(actionId, checked, "toolbar");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // A key press cancels any fling animation, just as a touch does.
        activeScroll = null;
        WordEditorView editorView = this.editorView;
        View wordView = editorView.wordView;
        
        DocumentModel document = editor.document;
        boolean modifiable, selectable;
        if (document == null)
        {
            modifiable = false;
            selectable = false;
        }
        else
        {
            // Bit 0x1 set in the protection flags blocks typing through the key listener, and bit
            // 0x2 set blocks all key handling here; without a document both are blocked.
            modifiable = (document.getProtectionFlags() & 0x1) == 0;
            selectable = (document.getProtectionFlags() & 0x2) == 0;
        }
        if (selectable == true)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Shift, or the view's extend-selection mode, turns each arrow movement into a
                    // selection extension.
                    if (isShiftPressed() || wordView.isExtendingSelection())
                        wordView.extendUp();
                    else
                        wordView.moveUp();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (isShiftPressed() || wordView.isExtendingSelection())
                        wordView.extendDown();
                    else
                        wordView.moveDown();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isShiftPressed() || wordView.isExtendingSelection())
                        wordView.extendLeft(VersionCompatibilityUtils.getInstance().isKeyHandled(event));
                    else if (VersionCompatibilityUtils.getInstance().isKeyHandled(event))
                        wordView.moveWordLeft();
                    else
                        wordView.moveCharLeft();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isShiftPressed() || wordView.isExtendingSelection())
                        wordView.extendRight(VersionCompatibilityUtils.getInstance().isKeyHandled(event));
                    else if (VersionCompatibilityUtils.getInstance().isKeyHandled(event))
                        wordView.moveWordRight();
                    else
                        wordView.moveCharRight();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    if (isShiftPressed())
                    {
                        editorView.wordView.selectToLineEnd();
                        handled = true;
                    }
                    else
                    {
                        editorView.wordView.moveToLineEnd();
                        handled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    if (isShiftPressed())
                    {
                        editorView.wordView.selectToLineStart();
                        handled = true;
                    }
                    else
                    {
                        editorView.wordView.moveToLineStart();
                        handled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (isShiftPressed())
                        editorView.wordView.selectPageDown();
                    else
                        editorView.wordView.pageDown();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (isShiftPressed())
                        editorView.wordView.selectPageUp();
                    else
                        editorView.wordView.pageUp();
                    handled = true;
                    break;
                // Only Shift-TAB is handled here. A plain TAB is left unhandled, so it falls
                // through to the key listener when the document is modifiable.
                case KeyEvent.KEYCODE_TAB:
                    if (isShiftPressed())
                    {
                        // Shift-TAB
                        editorView.wordView.changeListIndent(-1);
                        handled = true;
                    }
                    break;
            }
            // Keys handled here only advance and clear meta state. All other keys go to
            // TextKeyListener: its editable is synced from the view first, and the resulting
            // selection is copied back to the view afterwards.
            if (handled)
            {
                SpanTrackingEditable spannable = getSpannable();
                MetaKeyKeyListener.adjustMetaAfterKeypress(spannable);
                clearMetaState(spannable);
            }
            else if (modifiable == true)
            {
                SpanTrackingEditable spannable = getSpannable();
                spannable.updateSelection();
                handled = keyListener.onKeyDown(editorView, spannable, keyCode, event);
                spannable.syncSelectionFromView();
            }
            // The view is updated only after a handled key, but the meta state is pushed to the
            // view after every key while the document is selectable.
            if (handled)
                editorView.updateDocumentAsync();
            updateMetaState();
        }
        return handled;
    }
    
    
    @Override
    boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Shortcuts apply only when isKeyHandled accepts the event. Bold, underline and italic
        // toggle against the current span value, with a missing property treated as off. Anything
        // not handled falls back to the superclass.
        if (VersionCompatibilityUtils.getInstance().isKeyHandled(event))
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_B:
                    BooleanProperty bp = (BooleanProperty) editorView.wordView.getSpanProperty(SpanProperties.BOLD);
                    setBold(bp == null || bp.getValue() == false);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_U:
                    IntProperty ip = (IntProperty) editorView.wordView.getSpanProperty(SpanProperties.UNDERLINE);
                    setUnderline(ip == null || ip.getValue() == 0);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_V:
                    paste();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_X:
                    cut();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_Y:
                    redo();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_Z:
                    undo();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_I:
                    bp = (BooleanProperty) editorView.wordView.getSpanProperty(SpanProperties.ITALIC);
                    setItalic(bp == null || bp.getValue() == false);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                     if (isShiftPressed())
                     {
                         editorView.wordView.selectToDocEnd();
                         handled = true;
                     }
                     break;
                 case KeyEvent.KEYCODE_MOVE_HOME:
                     if (isShiftPressed())
                     {
                         editorView.wordView.selectToDocStart();
                         handled = true;
                     }
                     break;
                case KeyEvent.KEYCODE_S:
                	editor.save();
                	handled = true;
                	break;
            }
        }
        if (handled == false)
            handled = super.onKeyShortcut(keyCode, event);
        return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        WordEditorView editorView = this.editorView;
        SpanTrackingEditable spannable = getSpannable();
        // Mirrors the listener path of onKeyDown: the editable's selection is synced before
        // TextKeyListener sees the key-up, and the view afterwards.
        spannable.updateSelection();
        boolean result = keyListener.onKeyUp(editorView, getSpannable(), keyCode, event);
        spannable.syncSelectionFromView();
        updateMetaState();
        return result;
    }
	
	@Override
    public void disable()
    {
        // Saves the selection for enable and removes any pending long-press, so it cannot fire
        // while disabled.
        WordEditorView editorView = this.editorView;
        this.savedSelectionStart = editorView.wordView.getSelectionStart();
        this.savedSelectionEnd = editorView.wordView.getSelectionEnd();
        editor.getHandler().removeCallbacks(longPressRunnable);
    }
    
    @Override
    public void enable()
    {
        // Restores the saved selection only when there is no selection and the cursor is not
        // visible; then restarts input so the input method picks up the current state.
        this.editorView.showPopupForMode(AppResources.AppLayouts.word_edit_popup);
        WordEditorView editorView = this.editorView;
        if (editorView.wordView.hasSelection())
            editorView.onHandlesShown();
        else if (!editorView.wordView.isCursorVisible())
        {
            if (savedSelectionStart != -1)
            {
                editorView.wordView.setSelection(savedSelectionStart, savedSelectionEnd, false);
            }
            else
                editorView.endSelection();
        }
        editorView.inputMethodManager.restartInput(editorView);
    }
    
    @Override
    public void destroy()
    {
    	// Releases the shared editable and drops the animation and auto-scroll tasks, so posted
    	// tasks that run later have nothing to follow.
    	super.destroy();
        if (composerSpannable != null)
        {
            composerSpannable.destroy();
            composerSpannable = null;
        }
        activeScroll = null;
        scrollDownTask = null;
        scrollUpTask = null;
    }
    
    private void updateMetaState()
    {
        Editable editable = getSpannable();
        int state = TextKeyListener.getMetaState(editable);
        int shiftPressed = 0;
        
        
        // Maps TextKeyListener meta bits to the bits the word view expects: 0x1 to 4, 0x100 to 8,
        // 0x2 to 1 and 0x200 to 2. For example a state of 0x201 becomes 4 | 2 = 6.
        if ((state & 1) != 0)
            shiftPressed = 4;
        if ((state & 0x100) != 0)
            shiftPressed |= 8;
        if ((state & 2) != 0)
            shiftPressed |= 1;
        if ((state & 0x200) != 0)
            shiftPressed |= 2;
        editorView.wordView.setMetaState(shiftPressed);
    }
    
    private SpanTrackingEditable getSpannable()
    {
        // Created once per controller life, or after destroy, wrapping the word view. The key
        // listener is attached as a span over the whole text with flags 18
        // (Spanned.SPAN_INCLUSIVE_INCLUSIVE), so the span grows with text inserted at either end.
        if (composerSpannable == null)
        {
            composerSpannable = new SpanTrackingEditable(editorView.wordView, keyListener);
            composerSpannable.setSpan(keyListener, 0, composerSpannable.length(), 18);
        }
        return composerSpannable;
    }
    
    private static void clearMetaState(Editable editable)
    {
        // Checks meta keys 1, 2 and 4, collects those for which getMetaState reports 2, and clears
        // only those from the editable.
        int state = 0;
        if (MetaKeyKeyListener.getMetaState(editable, 1) == 2)
            state |= 0x1;
        if (MetaKeyKeyListener.getMetaState(editable, 2) == 2)
            state |= 0x2;
        if (MetaKeyKeyListener.getMetaState(editable, 4) == 2)
            state |= 0x4;
        MetaKeyKeyListener.clearMetaKeyState(editable, state);
    }
}
