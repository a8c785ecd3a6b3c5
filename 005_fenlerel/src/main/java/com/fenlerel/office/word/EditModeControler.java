/*
 * Runs the edit mode of the word document view, turning key presses, touches and toolbar or popup
 * clicks into cursor, selection, formatting and table-resize operations on the document view. Key
 * events go through a TextKeyListener that works on a lazily created SpannableEditable bound to
 * the document view, and the listener's modifier state is mirrored into the view after each event.
 * Touch handling is a state machine on the inherited touchMode: ACTION_DOWN records the press,
 * ACTION_MOVE picks a mode, and ACTION_UP counts taps, extends selections, finishes drags or
 * commits a table resize. Timers posted with a 500 ms delay read the shared tap count and press
 * position when they fire, and auto-scroll ticks reuse the last finger position.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Spannable;
import android.text.method.MetaKeyKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.toolbar.ToolbarMenu;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.customUi.HighlightPickerDialog;
import com.fenlerel.customUi.TextColorPickerDialog;
import com.fenlerel.office.Features;
import com.fenlerel.office.PrintSupport;
import com.fenlerel.office.R;
import com.fenlerel.office.analytics.AnalyticsLogger;
import com.fenlerel.office.ui.ActionDialog;
import com.fenlerel.office.ui.DialogTimerTask;
import com.fenlerel.office.ui.PopupToolbar;
import com.fenlerel.office.util.BooleanHolder;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.PropertySource;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.loader.DocumentTextReader;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.BoxMaster;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.pageView.PageLayoutModel;
import com.fenlerel.util.WordBoundaries;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements both picker listeners so the highlight and text-colour dialogs opened from the
 * toolbar report their choice back into setHighlightIndex and setTextColor.
 */
public class EditModeControler extends WordEditorActions implements ColorPicker.OnColorPickedListener, HighlightPickerDialog.OnHighlightPickedListener
{
	/**
	 * Gets the result of the soft-keyboard show request started in handleTapTimeout, and decides
	 * whether the popup is shown once the keyboard resizes the view. It is created with a null
	 * Handler, so onReceiveResult runs on whichever thread sends the result.
	 */
	class SoftKeyboardShownRceiver extends ResultReceiver
	{
		/**
		 * Copied from LongPressTask's flag by handleTapTimeout before each keyboard request, so it
		 * describes the latest tap only.
		 */
		protected boolean showPopupOnResize;
		
		public SoftKeyboardShownRceiver(Handler h)
		{
			super(h);
			this.showPopupOnResize = true;
		}
		
		@Override
		protected void onReceiveResult(int result, Bundle bundle)
		{
			super.onReceiveResult(result, bundle);
			// For result code 2 the input method's selection is reset and the extracted text is
			// marked dirty, so the input method reads the document state again.
			if (result == 2)
			{
				if (WordEditorInputConnection.DEBUG)
					Log.d("WEVIC", "_imm.updateSelection 0, 0, -1, -1 (KitKat bug)");
				editorView.inputMethodManager.updateSelection(editorView, 0, 0, -1, -1);
				editorView.markExtractedTextDirty();
			}
			// Result 2 defers the popup decision to the view's resize handling, while any other
			// result repositions the popup directly if that was requested.
			if (result == 2)
				editorView.setShowPopupOnResize(showPopupOnResize);
			else if (showPopupOnResize)
				editorView.positionPopupLater();
		}
		
		public void setShowPopupOnResize(boolean value)
		{
			this.showPopupOnResize = value;
		}
	}
	
	/**
	 * Describes the table border being dragged. handleLongPressDown fills box,
	 * updateTableResizeView fills cellPairs, and applyTableResize in commitTableResize consumes
	 * both.
	 */
	public static class TableResizeState
	{
		public BoxMaster.LayoutState box;
		
		/**
		 * Pairs of cells that must be enlarged and shrunk when the column is being resized.
		 * The first element of the pair is to the left of the column, the second - to the right.
		 */
		public ArrayList<Pair<PageLayout, PageLayout>> cellPairs = new ArrayList<Pair<PageLayout, PageLayout>>();
	}
	
	/**
	 * Shared TextKeyListener that auto-capitalizes sentences, used for both typing and
	 * modifier-key tracking.
	 */
	private TextKeyListener keyListener;
	/**
	 * Created on first use by getEditable and released in destroy; onLayoutChanged rebinds it when
	 * the document view changes.
	 */
	private SpannableEditable inputEditable;
	
	/**
	 * Auto-scroll tick objects, wrapped in a new DialogTimerTask each time they are posted, 40 ms
	 * apart.
	 */
	private ActionDialog scrollDownRunnable;
	private ActionDialog scrollUpRunnable;
	/**
	 * Start time and distance already scrolled for the current auto-scroll run, reset each time
	 * the finger enters an edge zone and read by computeScrollDelta.
	 */
	private long scrollStartTime;
	private long scrollAccumulated;
	
	/**
	 * Position and time of the previous tap, used on ACTION_UP to decide whether a tap continues a
	 * double or triple tap.
	 */
	private int lastTapX;
	private int lastTapY;
	private long lastTapTime;
	private int tapCount;
	
	/**
	 * Position of the latest ACTION_DOWN. Unlike the inherited downX/downY, these values are never
	 * reset during a drag, and LongPressTask reads them when it fires.
	 */
	private int downX2;
	private int downY2;
	
	/**
	 * Set by handleSingleTap; handleTapTimeout shows the keyboard only when there was no selection
	 * before the tap.
	 */
	private boolean selectionWasEmpty;
	
	/**
	 * Selection saved by disable and restored by enable; a start of -1 means nothing has been
	 * saved yet.
	 */
	private int savedSelectionStart;
	private int savedSelectionEnd;	
	
	/**
	 * Last finger position during a drag, reused by the auto-scroll ticks so the selection or
	 * cursor keeps following the finger while the content scrolls underneath.
	 */
	private int lastMoveX;
	private int lastMoveY;	
	
	/**
	 * Hit-test tolerance and vertical offset for finding table borders, 20 by default and rescaled
	 * by applyDensity.
	 */
	protected int handleOffset;
	protected TableResizeState tableResizeState;
	
	protected TableActionModeCallback tableDesignPanel;
	
	/**
	 * Table resizing is started if the user moves farther than this value
	 * away from the LongPress hit point.
	 */
	protected int resizeSlop;
	
	/**
	 * Index into HighlightProperty.colors for the highlight the toolbar button applies; the
	 * toolbar swatch is painted with that colour.
	 */
	private int highlightIndex = 7;
	/**
	 * ARGB colour the text-colour button applies, opaque black until a colour is picked.
	 */
	private int textColor = 0xff000000;
	
	/**
	 * Reused for painting toolbar colour swatches so each repaint needs no new Paint.
	 */
	private Paint iconPaint = new Paint();
	
	protected boolean pointerSelectEnabled;
	
	/**
	 * Posted 500 ms after the first tap of a sequence; it dispatches on tapCount at the moment it
	 * runs, not at the moment it was posted.
	 */
	private LongPressTask longPressTask2 = new LongPressTask();
	
	SoftKeyboardShownRceiver keyboardReceiver;
	/**
	 * Fires 500 ms after a press on a table border. It enters resize mode only if longPressTask is
	 * still set, so a press that was cancelled in the meantime does nothing.
	 */
	private ActionDialog contextMenuRunnable;
	
	public EditModeControler(WordEditor editor, Dialog popupContainer, WordEditorView editorView)
	{	
		super(editor, popupContainer, editorView, true);
		
		// The receiver gets no Handler, so keyboard results are delivered on the sending thread.
		keyboardReceiver = new SoftKeyboardShownRceiver(null);
		handleOffset = 20;
		pointerSelectEnabled = true;
		savedSelectionStart = -1;
		// No saved selection yet, so the first enable shows the cursor pointer instead of
		// restoring a selection.
		tableResizeState = null;
		
		scrollDownRunnable = new ActionDialog(editor.getActivity())
		{
			protected void onTick()
			{
				autoScrollDown();
			}
		};			
		
		scrollUpRunnable = new ActionDialog(editor.getActivity())
		{
			protected void onTick()
			{
				autoScrollUp();
			}
		};		
		
		keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES);	
		
		contextMenuRunnable = new ActionDialog(editor.getActivity())
		{
			protected void onTick()
			{
				if (longPressTask != null)
				{
					// Clearing the task first marks the long press as consumed, so the same tick
					// cannot enter resize mode a second time.
					longPressTask = null;
					// table resize mode
					touchMode = 7;
					updateTableResizeView();
				}
			}
		};
		
		// Smallest movement that counts as a drag in long-press mode 8; handleLongPressMove also
		// uses it to lift the selection point above the finger.
		resizeSlop = ViewConfiguration.get(editor.getActivity()).getScaledTouchSlop();	
	}
	
	@Override
	public void enable()
	{
		// Shows the cursor popup, then brings back whichever pointer fits the current state. A
		// selection that was saved earlier by disable is restored only when the view has neither a
		// selection nor a visible cursor.
		editorView.showPopup(R.layout.word_cursor_popup);
		
    	WordEditorView wev = (WordEditorView)this.editorView;    	
		if (wev.documentView.hasSelection())		
		{		
			wev.showStartSelPointer();			
		}
		else if (!wev.documentView.isCursorVisible())
		{		
			if (savedSelectionStart != -1)
			{
				wev.documentView.setSelection(savedSelectionStart, savedSelectionEnd, false);
			}
			else
				wev.showCursorPointer();
		}

		// Restarting input makes the input method bind again to this view after edit mode is
		// turned on.
		wev.inputMethodManager.restartInput(wev);	
	}
	
	@Override
	public void onActivate()
	{
		WordEditorView wev = (WordEditorView)this.editorView;
		if (wev.documentView.hasSelection())		
		{		
			wev.showStartSelPointer();			
		}
		else
			wev.showCursorPointer();		
	}	
	
	@Override
	public void onDeactivate()
	{
		WordEditorView wev = (WordEditorView)this.editorView;		
		wev.hideCursorPointer();
		wev.hideStartSelPointer();
	}

	@Override
	public void disable()
	{
    	WordEditorView wev  = (WordEditorView)this.editorView;
    	// Remembers the selection so a later enable can restore it, and drops any pending tap
    	// timeout so it cannot fire after edit mode is turned off.
    	savedSelectionStart = wev.documentView.getSelectionStart();
    	savedSelectionEnd = wev.documentView.getSelectionEnd();  
  	
    	editor.getHandler().removeCallbacks(longPressTask2);  	
	}

	@Override
	public void updateMenuItems(Menu menu)
	{
		DocumentModel doc = this.editor.documentModel;
		boolean hasDoc = (doc != null);
		
		// Paste stays disabled unless a document is loaded and the text reader opens and reports
		// text. An IOException leaves it disabled, and the reader is closed in every case.
		boolean canPaste = false;
		if (hasDoc)
		{
			DocumentTextReader dtr = new DocumentTextReader(editor.getActivity());
			try
			{
				dtr.open();				
				canPaste = dtr.hasText();
			}
			catch (IOException ex)
			{
				if (DebugFlags.DEBUG)
					ex.printStackTrace();
			}
			finally
			{
				dtr.close();
			}			
		}
		
		menu.findItem(R.id.wordeditor_paste).setEnabled(canPaste);
		
		WordEditorView wev  = (WordEditorView)this.editorView;
		BaseLayoutView bv = wev.documentView;		
		boolean canInsertLink = hasDoc && (bv.canAddHyperlink() || bv.canEditHyperlink());
		menu.findItem(R.id.insert_link).setEnabled(canInsertLink);
		
		// Cut and copy need a non-empty box selection or a selected graphic, whose index is -1
		// when there is none.
		boolean canCutOrCopy = (hasDoc && (!bv.getBoxSelection().isEmpty() || (bv.getGraphicIndex() != -1)));		
		menu.findItem(R.id.wordeditor_cut).setEnabled(canCutOrCopy);
		menu.findItem(R.id.wordeditor_copy).setEnabled(canCutOrCopy);	
				
		menu.findItem(R.id.insert_table).setEnabled(hasDoc);
		menu.findItem(R.id.wordeditor_list_increase_indent).setEnabled(hasDoc);
		menu.findItem(R.id.wordeditor_list_decrease_indent).setEnabled(hasDoc);
		menu.findItem(R.id.wordeditor_list_remove).setEnabled(hasDoc && bv.isInList(0));		
		
		// The camera item appears only when feature 7 is available, media insertion is enabled and
		// a camera is present.
		boolean camQuickSupport = Features.isAvailable(7) && 
				AdSettings.isMediaInsertEnabled() && 
				this.editor.cameraSupport.isCameraAvailable();
		
		menu.findItem(R.id.insert_pic_from_cam).setVisible(camQuickSupport);
		menu.findItem(R.id.insert_picture).setVisible(AdSettings.isMediaInsertEnabled());
		menu.findItem(R.id.insert_link).setVisible(AdSettings.isMediaInsertEnabled());
	}	
	
	/**
	 * Creates the editable wrapper on the first call and returns the same instance afterwards. The
	 * key listener is attached as a span over the whole content with inclusive ends, so the span
	 * keeps covering text typed at either edge.
	 */
	private SpannableEditable getEditable()
	{
		if (inputEditable == null)
		{	
			inputEditable = new SpannableEditable(editorView.documentView, keyListener);			
			inputEditable.setSpan(keyListener, 0, inputEditable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);				
		}
		
		return inputEditable;
	}
	
	/**
	 * Copies the document selection into the editable, lets the listener process the key release,
	 * writes the selection back, and then mirrors the modifier state into the view.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		WordEditorView editorView = (WordEditorView)this.editorView;
		
		SpannableEditable spannable = getEditable();
		spannable.refreshSelection();

		boolean result = keyListener.onKeyUp(editorView, getEditable(), keyCode, event);		
		spannable.updateSelection();
		
		syncMetaState();
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		pendingHint = null;
		
		WordEditorView editorView = (WordEditorView)this.editorView;
		BaseLayoutView bv = editorView.documentView;	
		
		DocumentModel doc = this.editor.documentModel;
		// Protection flag bit 2 blocks navigation and bit 1 blocks typing. Typing is handled only
		// inside the navigation branch, so bit 2 also blocks typing, and with no document loaded
		// no key is consumed.
		int allowNavigationKeys = doc==null?0:((doc.getProtectionFlags() & 2)==0?1:0);
		int allowTyping = doc==null?0:((doc.getProtectionFlags() & 1)==0?1:0);
	
		boolean eaten = false;
		
		if (allowNavigationKeys!=0)
		{
			switch (keyCode)
			{		
				case KeyEvent.KEYCODE_DPAD_UP:
				{
					// While shift is held or the view is in selection mode, arrow keys extend the
					// selection instead of moving the cursor; with a meta modifier, left and right
					// move by whole words.
					if (isShiftPressed() || bv.isInSelectionMode())
					{
						bv.extendUp();
					}
					else				
					{
						bv.moveUp();
					}
						
					eaten = true;
				}
				break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				{
					if (isShiftPressed() || bv.isInSelectionMode())
					{
						bv.extendDown();
					}
					else				
					{
						bv.moveDown();
					}			
					eaten = true;
				}
				break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				{
					if (isShiftPressed() || bv.isInSelectionMode())
					{
						bv.extendLeft(VersionCompatibilityUtils.getInstance().hasMetaState(event));
					}
					else
					{
						if (VersionCompatibilityUtils.getInstance().hasMetaState(event))
							bv.moveWordLeft();
						else
							bv.moveLeft();
					}
					eaten = true;
				}
				break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				{
					if (isShiftPressed()||bv.isInSelectionMode())
					{
						bv.extendRight(VersionCompatibilityUtils.getInstance().hasMetaState(event));
					}
					else
					{
						if (VersionCompatibilityUtils.getInstance().hasMetaState(event))
							bv.moveWordRight();	
						else
							bv.moveRight();	
					}							
					eaten = true;
				}
				break;
				case KeyEvent.KEYCODE_TAB:
				{
					// Only Shift+Tab is handled here, moving the cursor back one position; a plain
					// Tab falls through to the key listener and is typed.
					if (isShiftPressed())
					{
						editorView.documentView.moveCursorBy(-1);
						eaten = true;						
					}
				}
				break;			
				case KeyEvent.KEYCODE_PAGE_UP:
				{			
					if (isShiftPressed())
					{				
						editorView.documentView.extendPageUp();
					}
					else
						editorView.documentView.pageUp();
					eaten = true;
				}
				break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
				{
					if (isShiftPressed())
					{
						editorView.documentView.extendPageDown();	
					}
					else
						editorView.documentView.pageDown();
					
					eaten = true;
				}
				break;	
				case KeyEvent.KEYCODE_MOVE_HOME:
				{
					if (isShiftPressed())
					{
						editorView.documentView.extendLineStart();				
					}
					else
						editorView.documentView.moveLineStart();					
					eaten = true;
				}
				break;	
				case KeyEvent.KEYCODE_MOVE_END:
				{
					if (isShiftPressed())
					{
						editorView.documentView.extendLineEnd();				
					}
					else
						editorView.documentView.moveLineEnd();					
					eaten = true;
				}
				break;		
			}
			// After a consumed navigation key, one-shot modifiers are released and locked ones are
			// cleared too, so the next key starts with no modifiers.
			if (eaten)
			{						
				SpannableEditable spannable = getEditable();
				MetaKeyKeyListener.adjustMetaAfterKeypress(spannable);
				clearMetaKeys(spannable);				
			}		
			else if (allowTyping!=0)
			{
				SpannableEditable spannable = getEditable();
				spannable.refreshSelection();
				eaten = this.keyListener.onKeyDown(editorView, spannable, keyCode, event);
				spannable.updateSelection();				
			}
			
			if (eaten)
			{
				this.editorView.prepareView();			
			}
			
			syncMetaState();
		}
		
		return eaten;
	}	
	
	/**
	 * Without a meta modifier every shortcut goes to the base class. With one, B, I, U, Z, Y, X,
	 * V, S and shift-End/Home are handled here, and any other key is still passed to the base
	 * class.
	 */
	@Override
	boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		boolean eaten = false;
				
        if (!VersionCompatibilityUtils.getInstance().hasMetaState(event))    	
        {
        	eaten = super.onKeyShortcut(keyCode, event);
        }
        else 
        {
            switch (keyCode)
            {
	    	    case KeyEvent.KEYCODE_B:
	    	    {
	    	    	// Bold is switched on when the property is unset or false, otherwise off;
	    	    	// italic and underline below follow the same toggle rule, with underline
	    	    	// counting as on for any non-zero underline type.
	    	    	BooleanProperty boldProp = (BooleanProperty)(editorView.documentView.getPropertyIfSetHelper(SpanProperties.bold));
					boolean setBold = (boldProp == null || !boldProp.getValue());
					
					setBold(setBold);
	    	    	eaten = true;
	    	    }
                break;
	    	    case KeyEvent.KEYCODE_I: 
	    	    {
	    	    	BooleanProperty italicProp = (BooleanProperty)(editorView.documentView.getPropertyIfSetHelper(SpanProperties.italic));
					boolean setItalic = (italicProp == null || !italicProp.getValue());
					setItalic(setItalic);
	    	    	eaten = true;
	    	    }
	    	    break;
	    	    case KeyEvent.KEYCODE_U: 
	    	    {
	    	    	IntProperty u = (IntProperty)(editorView.documentView.getPropertyIfSetHelper(SpanProperties.underlineType));
					boolean setUnderline = (u == null || u.getValue() == 0);
					setUnderline(setUnderline);
					
					eaten = true;
	    	    }
	    	    break;
	    	    case KeyEvent.KEYCODE_Z:
	    	    {
	    	    	undo();
	    	    	eaten = true;
	    	    }
                break;
	    	    case KeyEvent.KEYCODE_Y:
	    	    {
	    	    	redo();
	    	    	eaten = true;
	    	    }
                break;
	    	    case KeyEvent.KEYCODE_X:
	    	    {
	    	    	cut();
	    	    	eaten = true;
	    	    }
                break;
	    	    case KeyEvent.KEYCODE_V:
	    	    {
	    	    	paste();
	    	    	eaten = true;
	    	    }
                break;
	    	    case KeyEvent.KEYCODE_S:
	    	    {
	    	    	this.editor.save();
	    	    	eaten = true;
	    	    }
	    	    break;
	    	    case KeyEvent.KEYCODE_MOVE_END:
	    	    {
	    	        if (isShiftPressed())
	    	        {
				        editorView.documentView.extendDocumentEnd();
				        eaten = true;
	    	        }
	    	    }
	    	    break;
	    	    case KeyEvent.KEYCODE_MOVE_HOME:
	    	    {
	    	        if (isShiftPressed())
	    	        {
				        editorView.documentView.extendDocumentStart();
				        eaten = true;
	    	        }
	    	    }
	    	    break;     	    
            }
            
        	if (!eaten)
        		eaten = super.onKeyShortcut(keyCode, event);
        }
    	
        return eaten;		
	}
	
	/**
	 * Converts the listener's meta state into the selection modifier bits of the document view:
	 * shift gives 4, caps lock 8, alt 1 and alt lock 2. For example, shift and alt held together
	 * give 4 | 1 = 5.
	 */
	private void syncMetaState()
	{
		int metaState = TextKeyListener.getMetaState(getEditable());
		
		int selectionModifiers = 0;
		
		if ((metaState & MetaKeyKeyListener.META_SHIFT_ON) != 0)
			selectionModifiers = 4;
		
		// caps locked
		if ((metaState & 0x100) != 0)
			selectionModifiers |= 8;
		
		if ((metaState & MetaKeyKeyListener.META_ALT_ON) != 0)
			selectionModifiers |= 1;		
		
		// alt locked
		if ((metaState & 0x200) != 0)
			selectionModifiers |= 2;			
		
		editorView.documentView.setMetaState(selectionModifiers);		
	}
	
	/**
	 * Starts a possible table-border drag when the press lies on a border. It returns true only in
	 * that case, after scheduling contextMenuRunnable to enter resize mode 500 ms later.
	 */
	private boolean handleLongPressDown(MotionEvent event)
	{
		boolean ret = false;
		
		int y = (int)event.getY();
		int x = (int)event.getX();		
		
		BoxMaster.LayoutState hitTest = editorView.documentView.hitTestLayout(x, y, Integer.valueOf(handleOffset));
		
		// If nothing is hit at the finger, the test is repeated handleOffset pixels higher, and
		// only an extent whose descent is 4 is accepted from that second test.
		if (hitTest.extent == null)
		{
			hitTest = editorView.documentView.hitTestLayout(x, y - handleOffset, Integer.valueOf(handleOffset));
			if (hitTest.extent != null && hitTest.extent.descent != 4)
			{
				hitTest.extent = null;
			}
		}
		
		if (hitTest.extent != null)
		{							
			tableResizeState = new TableResizeState();
			tableResizeState.box = hitTest;
			// Any earlier pending long press is cancelled, so only the newest press can turn into
			// a resize.
			if (longPressTask != null)
			{
				longPressTask.cancel();			
			}			
			// The inherited downX/downY hold the long-press anchor for the resizeSlop check in
			// ACTION_MOVE mode 8.
			downX = x;
			downY = y;
			longPressTask = new DialogTimerTask(contextMenuRunnable);
			editorView.documentView.getTimer().schedule(longPressTask, 500L);
			ret = true;
		}		
		
		return ret;
	}

	/*
	 * Touch modes: 0 - initial down, 1 - drag, 2 - pointer select, 3 - selection start pointer,
	 * 4 - selection end pointer, 5 - ignore up, 6 - cursor pointer drag, 7 - table resize,
	 * 8 - long press drag.
	 */
	@Override
	protected boolean handleTouchGesture(MotionEvent event)
	{
		boolean ret;
		boolean prepareView = true;
		boolean positionPopupLater = false;
		
		pendingHint = null;
		
		WordEditorView editorView = (WordEditorView)this.editorView;
		BaseLayoutView bv = editorView.documentView;	   	
		
		int y = (int)event.getY();
		int x = (int)event.getX();
	    
        switch (event.getAction()) 
        {
	        case MotionEvent.ACTION_DOWN:        	
	        {
	        	editorView.dismissPopup();
	        	
	        	// Border long presses are detected only in page view.
	        	boolean longPressHandled = editorView.isPageViewActive() ? handleLongPressDown(event) : false;
	        	
	        	trackVelocity(event);		      	
	        	
		        this.downX2 = x;
		        this.downY2 = y;		        

		        touchMode = 0;
		        // Setting 15 makes the previous position count as outside both edge zones, so the
		        // first move into an edge zone starts auto-scrolling.
		        lastMoveY = 15;
		        
		        // A press during an ongoing scroll gets mode 5, so lifting the finger ends the
		        // scroll without counting as a tap.
		        if (editorView.isScrolling())
		        	touchMode = 5;	
		        
		        // The non-short-circuit | makes sure handleSelPointerDown runs even when a long
		        // press was already set up.
		        ret = longPressHandled | handleSelPointerDown(x, y);		        
	        }
	            break;	        
	        case MotionEvent.ACTION_MOVE:
	        {
	        	trackVelocity(event);
	        	
	        	// The mode is chosen only while it is still undecided (0) or the press began
	        	// during a scroll (5); once chosen, it stays until ACTION_UP.
	        	if (touchMode != 0 && touchMode != 5)
	        	{
	        		ret = false;
	        	}
	        	else
		        {	
		        	int deltaX = Math.abs(this.downX2 - x);
		        	int deltaY = Math.abs(this.downY2 - y);
					
		        	// Dragging that starts on the cursor begins a touch selection, but only when
		        	// pointer selection is enabled and the start pointer is not already shown.
		        	if (pointerSelectEnabled && !editorView.startPointerVisible && isCursorTouched(deltaX, deltaY))
		        	{
		        		touchMode = 2;
						bv.startSelection();
	        			ret = false;		        		
		        	}
		        	else if (deltaY <= dragThreshold && deltaX <= dragThreshold)
		        	{
		        		ret = true;
		        	}
					else
					{
		        		touchMode = 1;	        		
		        		ret = false;
					}
		        }
	        	
	        	// For dragging modes the current edge-zone state is compared with the one at the
	        	// previous move. An auto-scroll chain starts only on entering a zone, so repeated
	        	// moves inside the zone do not post extra chains.
	        	if (isTouchSelecting() || touchMode == 6 || touchMode == 8)
	        	{
	        		boolean wasAtBottom = isNearBottom(lastMoveY);
	        		boolean wasAtTop = isNearTop(lastMoveY);
	        		
	        		lastMoveX = x;
	        		lastMoveY = y;

        			if (touchMode == 6)
        			{						
        				dragCursorTo(x, y);
        			}
        			else if (touchMode == 8)
        			{
        				// In mode 8 moves are applied only beyond resizeSlop from the long-press
        				// point; handleLongPressMove sets downY to -1, so after the first applied
        				// move every later move is applied.
        				if (downY == -1 || Math.abs(x - downX) > resizeSlop || Math.abs(y - downY) > resizeSlop)
        					handleLongPressMove(x, y);
        			}
        			else
        			{					
        				handleSelPointerMove(x, y);	        				
        			}        			
        			
		    		if (isNearBottom(y)) 
		    		{
		    			if (!wasAtBottom)
		    			{
		    				scrollStartTime = editorView.currentTimeMs();
		    				scrollAccumulated = 0;
		    				editorView.postDelayed(new DialogTimerTask(scrollDownRunnable), 40L);	
		    			}		    					    			
		    		} 
		    		else if (isNearTop(y))
		    		{
		    			if (!wasAtTop)
		    			{
		    				scrollStartTime = editorView.currentTimeMs();
		    				scrollAccumulated = 0;
		    				editorView.postDelayed(new DialogTimerTask(scrollUpRunnable), 40L);	
		    			}		    					    			
		    		}		    			    		
		    		
	        		ret = true;
	        	}	        	
	        }
				break;
	        case MotionEvent.ACTION_UP:
	        {
	        	trackVelocity(event);
	        	dragHintPopup.dismiss();
	        	
	        	// A press that never became a drag is a tap. The method returns false when a popup
	        	// was showing, so that tap mainly closes the popup.
	        	if (touchMode == 0)
	        	{
        			boolean popupWasShown = editorView.isPopupShown();	        			
        			ret = !popupWasShown;
        			
        			if (!isShiftPressed() && !bv.isInSelectionMode())
        			{
			            long eventTime = editorView.currentTimeMs();
			            boolean firstTap;
		                // A tap continues the sequence when it comes within 500 ms of the previous
		                // tap and within dragThreshold of it. For example, taps at 0 ms and 300 ms
		                // on the same spot give tapCount 2 and select a word, while a fourth quick
		                // tap reaches 4, matches no case and only extends the sequence.
		                if (eventTime - lastTapTime < 500L && Math.abs(downX2 - lastTapX) <= dragThreshold && Math.abs(downY2 - lastTapY) <= dragThreshold) 
		                {
		                    tapCount++;
		                    firstTap = false;
		                } 
		                else
		                {			                	
		                    tapCount = 1;
		                    firstTap = true;
		                }
						
						lastTapTime = eventTime;
						lastTapX = downX2;
						lastTapY = downY2;
						
						switch (tapCount)
						{
							case 1:
								handleSingleTap(downX2, downY2);
								ret = true;
								break;
							case 2:
								if (!popupWasShown)
									handleDoubleTap(downX2, downY2);
								break;
							case 3:
								if (!popupWasShown)
									handleTripleTap(downX2, downY2);
								break;
						}
						
						// The timeout is posted only on the first tap; by the time it runs, later
						// taps have raised tapCount, so it calls the double- or triple-tap timeout
						// instead.
						if (firstTap && !popupWasShown)
							editor.getHandler().postDelayed(longPressTask2, 500L);
						
						editorView.hidePopup();	
        			}
        			else if (!popupWasShown)
        			{
        				if (!bv.hasSelection())
        					bv.startSelection();
        				bv.extendSelectionTo(this.downX2, this.downY2);              					
        				positionPopupLater = true;	        					
        			}
	        	}
	        	else if (touchMode == 7)
	        	{
	        		commitTableResize();
	        		ret = false;
	        	}
	        	else if (touchMode == 1 || touchMode == 5)
	        	{
	        		ret = false;
	        	}
	        	else if (touchMode == 2)
	        	{
	        		bv.extendSelectionTo(x, y);
	        		
	        		// extend the selection to whole words
	        		if (bv.hasSelection())
	        		{
	        			int textLength = bv.getTextModel().getTextLength();
	        			CharSequence text = bv.getTextModel().getText(0, textLength);
	        			int selectionStart = bv.getSelectionStart();
	        			int selectionEnd = bv.getSelectionEnd();
	        			int wordStart = WordBoundaries.findWordStart(text, selectionStart);
	        			int wordEnd = WordBoundaries.findWordEnd(text, selectionEnd - 1);
	        			if (wordStart != selectionStart || wordEnd != selectionEnd)
	        			{
	        				bv.setSelectionStart(wordStart);
	        				bv.setSelectionEnd(wordEnd);
	        			}
	        		}
	        		
	        		positionPopupLater = true;
	        		ret = true;
	        	}
	        	else if (touchMode == 8)
	        	{
	        		endLongPressDrag();
	        		ret = true;
	        		prepareView = false;
	        	}
	        	else
	        	{
        			// For pointer drags a quick horizontal fling, measured in pixels per second,
        			// moves by a word in that direction instead of placing the selection end where
        			// the finger lifted.
        			boolean isFling = false;
        			if (touchMode != 6)
        			{
	    	        	velocityTracker.addMovement(event);
	    	        	velocityTracker.computeCurrentVelocity(1000);		    
		
		    	        float xVelocity = velocityTracker.getXVelocity();
		    	        float minimumVelocity = ViewConfiguration.get(editor.getActivity()).getScaledMinimumFlingVelocity();
		    	        
		                if (xVelocity >= minimumVelocity) 
		                {
		                    scrollForwardWord();
		                    isFling = true;
		                }
		                else if (xVelocity <= -minimumVelocity)
		                {
		                	scrollBackWord();
		                	isFling = true;
		                }
        			}
        			else
        			{
        				positionPopupLater = true;
        			}
    	        	
	                if (isFling)
	                {
	                	bv.setSelectionEnd(getSelectionStartPos());
	                }
	                else
	                {
		                // The drag offset is subtracted so the selection lands under the pointer
		                // handle rather than under the fingertip.
		                int x2 = x - this.dragOffsetX;
		                int y2 = y - this.dragOffsetY;
	                	
	                	if (touchMode == 3)
	                	{
		                	bv.extendSelectionTo(x2, y2);           						
		                	positionPopupLater = true;	
	                	}
	                	else if (touchMode == 4)
	                	{		                	
	                		bv.extendSelectionTo(x2, y2);
	                		positionPopupLater = true;
	                	}
	                	else
	                	{		                	
			                assert touchMode == 6;   
			                
			                editorView.selectRangeNoHint(x2, y2);
							editorView.setCursorPointerVisible(true);
	                	}
	                }
	                
    	            // Drawing of the dragged handle is returned to its normal, unpressed state.
    	            if (touchMode == 3)
                	{	    	
                		editorView.setStartSelPointerPressed(false);
                	}
                	else if (touchMode == 4)
                	{
                		editorView.setEndSelPointerPressed(false);
                	}
    	            else if (touchMode == 6)
    	            {
    	            	editorView.setCursorPointerPressed(false);
    	            }
	        		
	                ret = true; 
	        	}
	        	
	        	// Velocity tracking and the touch mode are reset on every release, so the next
	        	// gesture starts in mode 0.
	        	trackVelocity(null);
	        	touchMode = 0;
	        	
	        	if (ret)
	        	{
	        		SpannableEditable spannable = getEditable();
	        		MetaKeyKeyListener.adjustMetaAfterKeypress(spannable);
	        		clearMetaKeys(spannable);
	        		syncMetaState();
	        		if (prepareView)
	        			editorView.prepareView();
	        	}
	        }
				break;	        
	        default:
	        	ret = false;
	            break;
        }
        
        if (positionPopupLater)
        	this.editorView.positionPopupLater();
        
        return ret;
	}	
	
	/**
	 * True when the press started on the cursor and the finger has since moved more than half the
	 * drag threshold. For example, with dragThreshold 20, a cursor at (100, 200) and cursor height
	 * 30, a press at (95, 185) qualifies once it moves 11 pixels.
	 */
	private boolean isCursorTouched(int deltaX, int deltaY)
	{
		boolean ret = false;
		WordEditorView editorView = (WordEditorView)this.editorView;
		if (editorView.cursorPoint != null)
		{
			int cx = editorView.pointerToViewX(editorView.cursorPoint);
			int cy = editorView.toViewY(editorView.cursorPoint.y);
			
			int cursorHeight = editorView.getCursorHeight();
			
			int halfThreshold = dragThreshold / 2;
			if ((deltaX > halfThreshold || deltaY > halfThreshold)
				&& cx - halfThreshold <= this.downX2 && this.downX2 <= cx + halfThreshold
				&& cy - cursorHeight <= this.downY2 && this.downY2 <= cy)				
				ret = true;
		}
		return ret;
		
	}
	
	/**
	 * Moves the cursor to the finger position minus the grab offset. The y value is clamped to the
	 * view, so with a height of 800 a y of 900 becomes 799, while the pointer handle is still
	 * drawn at the unclamped position.
	 */
	private void dragCursorTo(int x, int y)
	{
		WordEditorView editorView = (WordEditorView)this.editorView;
    	
		int threshold = 0;
		
		int x2 = x - this.dragOffsetX;
        int y2 = y - this.dragOffsetY; 
        BoxMaster.BoxSelection.BoxHit ch = editorView.cursorPoint;  
        
		int higherBound = editorView.getHeight() - 1 - threshold;		    				
		int adjY = y2 <= higherBound ? (y2 >= threshold ? y2: threshold) : higherBound;
       
		editorView.selectRangeNoHint(x2, adjY);
		editorView.setCursorPointerVisible(true);
	    if (ch != null)	    	
			editorView.setPointerPosition(ch, x - this.dragOffsetX, y - this.dragOffsetY);
	}
	
	/**
	 * One auto-scroll tick. It scrolls, reapplies the current drag at the last finger position so
	 * the selection follows the content, and posts the next tick. The chain stops when the finger
	 * lifts (mode 0), leaves the bottom zone, or the view reaches its maximum scroll.
	 */
	private void autoScrollDown()
	{
		if (touchMode != 0)
		{
			if (isNearBottom(lastMoveY))
			{
				WordEditorView editorView = (WordEditorView)this.editorView;
				BaseLayoutView bw = (BaseLayoutView)editorView.documentView;
    		
				editorView.scrollBy(0, computeScrollDelta());
				if (touchMode == 6)
        		{
					dragCursorTo(lastMoveX, lastMoveY);
        		}
        		else if (touchMode == 8)
        		{
        			handleLongPressMove(lastMoveX, lastMoveY);
        		}
        		else
        		{
        			handleSelPointerMove(lastMoveX, lastMoveY);    
        		}
				
				if (bw.getScrollY() < bw.getMaxScrollY())			
					editorView.postDelayed(new DialogTimerTask(scrollDownRunnable), 40L);
			}
		}
	}
	
	/**
	 * Same as autoScrollDown, but scrolls up and stops at the minimum scroll position.
	 */
	private void autoScrollUp()
	{
		if (touchMode != 0)
		{
			if (isNearTop(lastMoveY))
			{
				WordEditorView editorView = (WordEditorView)this.editorView;
				BaseLayoutView bw = (BaseLayoutView)editorView.documentView;
    		
				editorView.scrollBy(0, -computeScrollDelta());
				if (touchMode == 6)
        		{
					dragCursorTo(lastMoveX, lastMoveY);
        		}
        		else if (touchMode == 8)
        		{
        			handleLongPressMove(lastMoveX, lastMoveY);
        		}
        		else
        		{
        			handleSelPointerMove(lastMoveX, lastMoveY);
        		}					
				
				if (bw.getScrollY() > bw.getMinScrollY())			
					editorView.postDelayed(new DialogTimerTask(scrollUpRunnable), 40L);
			}
		}
	}
	
	/**
	 * Distance scrolled so far under a speed that starts at 15 px/s and rises by 15 px/s every
	 * second, computed as average speed times time and returned as the increase since the last
	 * call. At 1000 ms the total is (15+30)>>1 = 22 px, and at 2000 ms it is 60 px. Integer
	 * truncation does not build up, because each call subtracts the previous total.
	 */
	private int computeScrollDelta()
	{
		long now = editorView.currentTimeMs();
		
		long elapsedTime = now - scrollStartTime;
		
		// distance travelled with a speed growing linearly over time
		elapsedTime = elapsedTime * ((elapsedTime * 15L / 1000L + 15L + 15L) >> 1) / 1000L;        	
		
		int delta = (int)(elapsedTime - scrollAccumulated);
		scrollAccumulated = elapsedTime;
    	
		return delta;
	}
	
	/**
	 * The edge zones are 15 pixels tall at the bottom and top of the view.
	 */
	private boolean isNearBottom(int y)
	{
		WordEditorView editorView = (WordEditorView)this.editorView;
		int bottom = editorView.getHeight();		    	
		return y >= bottom - 15;		 
	}
	
	private boolean isNearTop(int y)
	{
		return y < 15;		 
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		if (inputEditable != null)
		{
			inputEditable.destroy();
			inputEditable = null;
		}
		
    	// Removes a pending tap timeout so it cannot call into the controller after it is
    	// destroyed.
    	if (editor != null && editor.getHandler() != null)
    	{
    		editor.getHandler().removeCallbacks(longPressTask2);
    	}
    	
    	pendingHint = null;
    	
    	scrollDownRunnable = null;
    	scrollUpRunnable = null;		
	}
	
	/**
	 * Runs the popup actions handled in this class after logging them, then always passes the
	 * click on to the base listener.
	 */
	class PopupClickListener extends WordEditorActions.PopupClickListener
	{		
		PopupClickListener()
		{
			super();
		}
		
		@Override
		public void onClick(View dialog)
		{
			int viewId = dialog.getId();

			if (viewId == R.id.popup_cut)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "cut");		
				
				cut();
				
			}			
			else if (viewId == R.id.popup_paste)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "paste");		
				
				paste();
			}			
			else if (viewId == R.id.popup_apply_formatting)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "apply_formating");		
				
				restoreFormatPainter();
			}						
			else if (viewId == R.id.popup_table_design)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "table_design");				
				showTableDesignBar();
			}			
			else if (viewId == R.id.popup_edit_link)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "edit_link");				
				editorView.editHyperlink();
			}		
			else if (viewId == R.id.popup_remove_link)
			{
	    		AnalyticsLogger.logEvent("Word", "popupbar", "remove_link");		
				editorView.removeHyperlink();
			}			
			
			super.onClick(dialog);
		}
	}		
	
	/**
	 * Reads shift from the editable's meta state, so it reports the modifier state the key
	 * listener tracks rather than the raw key event.
	 */
	private boolean isShiftPressed()
	{
		int metaState = TextKeyListener.getMetaState(getEditable());
		return (metaState & MetaKeyKeyListener.META_SHIFT_ON) != 0;		
	}
	
	/**
	 * Selects the paragraph at the tap point. The end is the cursor position plus
	 * findParagraphLength minus 1, and paragraphs where start is not before end are left
	 * unselected. When the selection before the tap was not partial, the result is made full.
	 */
	private void selectParagraphAt(int x,int y)
	{
		WordEditorView editorView = (WordEditorView)this.editorView;
    	
		BaseLayoutView bv = editorView.documentView;
		int selectPrevParagraph = !bv.getBoxSelection().isPartial() ? 1 : 0;
		
		// select paragraph
		editorView.selectRangeNoHint(x, y);
		int cursorTextPos = bv.getCursorTextPos();
		
		int paragraphStart = bv.getTextModel().findParagraphStart(cursorTextPos, ElementPropertiesType.paragraphProperties);				
		int paragraphEnd = cursorTextPos + bv.getTextModel().findParagraphLength(cursorTextPos, ElementPropertiesType.paragraphProperties) - 1;
		
		if (paragraphStart < paragraphEnd)
		{
			bv.setSelectionStart(paragraphStart);
			bv.setSelectionEnd(paragraphEnd);
			
			if (selectPrevParagraph != 0)
				bv.setSelectionFull();			
		}		
	}
	
	/**
	 * Clears only locked shift, alt and sym modifiers; adjustMetaAfterKeypress, which callers run
	 * first, releases the one-shot ones.
	 */
	private static void clearMetaKeys(Editable content)
	{
        int selectionState = 0;
        
        // 2 means the meta key is locked
        if (MetaKeyKeyListener.getMetaState(content, MetaKeyKeyListener.META_SHIFT_ON) == 2)
        {            
        	selectionState |= MetaKeyKeyListener.META_SHIFT_ON;
        }
        
        if (MetaKeyKeyListener.getMetaState(content, MetaKeyKeyListener.META_ALT_ON) == 2)
        {            
        	selectionState |= MetaKeyKeyListener.META_ALT_ON; 
        }
        
        if (MetaKeyKeyListener.getMetaState(content, MetaKeyKeyListener.META_SYM_ON) == 2)
        {            
        	selectionState |= MetaKeyKeyListener.META_SYM_ON; 
        }	        
        
        MetaKeyKeyListener.clearMetaKeyState(content, selectionState);   			
	}	
	
	/**
	 * Repaints the colour swatch of a toolbar icon in place. The icon must be a LayerDrawable
	 * whose layer 2 holds a bitmap that can be drawn on; that bitmap is cleared to transparent and
	 * editor.iconBounds is filled with the colour.
	 */
	private void setMenuItemColor(MenuItem mi, int color)
	{
    	LayerDrawable ld = (LayerDrawable)mi.getIcon();
    	BitmapDrawable bd = (BitmapDrawable)ld.getDrawable(2);
    	Bitmap bm = bd.getBitmap();
    	
    	Canvas c = new Canvas(bm);
    	c.drawColor(0, PorterDuff.Mode.CLEAR);
    	iconPaint.setStyle(Paint.Style.FILL);
    	iconPaint.setColor(color);
    	c.drawRect(editor.iconBounds, iconPaint);	
    	
    	bd.invalidateSelf();
    	ld.invalidateSelf();		
	}
	
	/**
	 * Toolbar menu items looked up once by createToolbarTag and stored as the toolbar's tag; the
	 * cached colours record what was last painted into each swatch, so repaints happen only when
	 * the colour changes.
	 */
	static class ToolbarItems
	{
		public MenuItem fontItem;
		public MenuItem formatPainterItem;
		public MenuItem boldItem;
		public MenuItem italicItem;
		public MenuItem underlineItem;
		
		public MenuItem alignLeftItem;
		public MenuItem alignCenterItem;
		public MenuItem alignRightItem;
		public MenuItem numberingItem;
		public MenuItem bulletsItem;
		public MenuItem increaseIndentItem;
		public MenuItem decreaseIndentItem;
		public MenuItem highlightItem;
		public MenuItem highlightArrowItem;	
		
		public MenuItem textColorItem;
		public MenuItem textColorArrowItem;
		
		public int cachedTextColor;
		public int cachedHighlight;
		
		public MenuItem spellcheckItem;
		public MenuItem printItem;
	}	
	
	@Override
	public void onPrepareView()
	{		
		super.onPrepareView();		
		
		this.editor.getStatusUpdater().update();
		
		this.editor.prepareView();
		
		this.editor.refreshUi();
		
		// Once the cursor leaves a table, the table design action mode is stopped.
		if (!editorView.documentView.isInTable())
		{
			onEditDone();
		}
	}
		
	@Override
	public void onViewAction(ToolbarMenu item)
	{					
		// With a valid selection and an open table design bar, its undo/redo buttons are
		// refreshed, and the bar is closed once the cursor is outside tables.
		if (editorView.documentView.getSelectedRange().isValid() && tableDesignPanel != null)
		{
			// update button states
			tableDesignPanel.updateUndoRedoButtons();
			if (!editorView.documentView.isInTable())
			{
				onEditDone();
			}
		}		
		
		BaseLayoutView bv = editorView.documentView;
		
		DocumentModel m = this.editor.documentModel;
		boolean docLoaded = (m != null);

		if (docLoaded)
		{
			// The item lookups are created on the first call for this toolbar and reused
			// afterwards.
			ToolbarItems tb = (ToolbarItems)item.getTag();
			if (tb == null)
			{
				tb = createToolbarTag(item);
			}

			PropertySource ps = bv.getPropertySource();
			
			MenuItem mi = tb.fontItem;
			mi.setEnabled(true);
			
			// Format painter is offered only when feature 3 is available, and it shows as checked
			// while a format painter position is stored.
			if (Features.isAvailable(3))
			{
				mi = tb.formatPainterItem;
				mi.setEnabled(true);
				mi.setChecked(formatPainterPos != -1);
			}
			else
			{
				tb.formatPainterItem.setVisible(false);
			}
	
			mi = tb.boldItem;
			mi.setEnabled(true);			
	    	BooleanProperty bp = (BooleanProperty)ps.getPropertyIfSet(SpanProperties.bold);
			mi.setChecked(bp != null && bp.getValue());
			
			mi = tb.italicItem;
			mi.setEnabled(true);
			bp = (BooleanProperty)ps.getPropertyIfSet(SpanProperties.italic);
			mi.setChecked(bp != null && bp.getValue());
			
			mi = tb.underlineItem;
			mi.setEnabled(true);			
			IntProperty ip = (IntProperty)ps.getPropertyIfSet(SpanProperties.underlineType);
			mi.setChecked(ip != null && ip.getValue()!= 0);		
			
			ParagraphPropertiesResolver ppr = bv.getParagraphResolver();
			// paragraph alignment
			ip = (IntProperty)ppr.getPropertyIfSet(208);
			
			// Left and right swap under right-to-left text: value 0 checks the left button
			// normally, while under right-to-left it is value 2 that checks the left button; value
			// 1 is center either way.
			boolean isRightToLeft = ppr.isRightToLeft();

			mi = tb.alignLeftItem;
			mi.setEnabled(true);
			mi.setChecked(ip != null && ip.getValue() == (isRightToLeft ? 2 : 0));
			
			mi = tb.alignCenterItem;
			mi.setEnabled(true);
			mi.setChecked(ip != null && ip.getValue() == 1);
			
			mi = tb.alignRightItem;
			mi.setEnabled(true);
			mi.setChecked(ip != null && ip.getValue() == (isRightToLeft ? 0 : 2));
			
			boolean hasList = false;
			boolean isBullets = false;
			ListLevelProperties llp;
			// A paragraph counts as listed when it has a list id of 0 or more and level info;
			// number format 23 is treated as bullets and every other format as numbering.
			if (ppr.getListId() >= 0 && (llp = ppr.getListInfo()) != null)
			{
				hasList = true;
				isBullets = llp.getNumberFormat() == 23;							
			}
			
			mi = tb.numberingItem;
			mi.setEnabled(true);
			
			mi.setChecked(hasList && !isBullets);
			
			mi = tb.bulletsItem;
			mi.setEnabled(true);
			mi.setChecked(hasList && isBullets);
			
			mi = tb.increaseIndentItem;
			mi.setEnabled(true);
			
			mi = tb.decreaseIndentItem;
			mi.setEnabled(true);
			
			HighlightProperty hp = (HighlightProperty)ps.getPropertyIfSet(SpanProperties.highlight);
			int highlightColor = 0;
			if (hp != null)
				highlightColor = hp.getIndex();
			
			mi = tb.highlightItem;
			mi.setEnabled(true);
			// The swatch always shows the highlight this button would apply; the button is checked
			// only when the text at the cursor already carries that same non-zero highlight.
			int color = HighlightProperty.colors[highlightIndex];
			
        	if (color != tb.cachedHighlight)
        	{
        		setMenuItemColor(mi, color);
        		tb.cachedHighlight = color;
        	}			
			
			mi.setChecked(highlightColor == highlightIndex && highlightColor != 0);
			
			mi = tb.highlightArrowItem;
			mi.setEnabled(true);
			
			mi = tb.textColorItem;
			mi.setEnabled(true);
			
        	if (textColor != tb.cachedTextColor)
        	{
        		setMenuItemColor(mi, textColor);
        		tb.cachedTextColor = textColor;
        	}			
        	
			mi = tb.textColorArrowItem;
			mi.setEnabled(true);
			
			boolean enableSpellcheckPrint = !AdSettings.isRestrictedVersion() && AdSettings.isSpellcheckSupported();
			
			mi = tb.spellcheckItem;
			mi.setVisible(enableSpellcheckPrint);	
			
			if (enableSpellcheckPrint)
				mi.setEnabled(this.editor.isSpellcheckEnabled());
			
			mi = tb.printItem;
			mi.setEnabled(true);		
			
			mi.setVisible(PrintSupport.isPrintingAvailable(editor.getActivity()));

			// In format-painter mode, refreshing the toolbar also applies the stored formatting
			// using the current property sources.
			if (editor.isFormatPainterMode())
				editor.applyFormatPainter(ps, ppr);
		}
	}
	
	private ToolbarItems createToolbarTag(ToolbarMenu item)
	{
		ToolbarItems tb = new ToolbarItems();
		tb.fontItem = item.findItemById(R.id.t_font);
		tb.formatPainterItem = item.findItemById(R.id.t_format_painter);
		tb.boldItem = item.findItemById(R.id.t_bold);
		tb.italicItem = item.findItemById(R.id.t_italic);
		tb.underlineItem = item.findItemById(R.id.t_underline);
		
		tb.alignLeftItem = item.findItemById(R.id.t_align_left);
		tb.alignCenterItem = item.findItemById(R.id.t_align_center);
		tb.alignRightItem = item.findItemById(R.id.t_align_right);
		tb.numberingItem = item.findItemById(R.id.t_numbering);
		tb.bulletsItem = item.findItemById(R.id.t_bullets);
		tb.increaseIndentItem = item.findItemById(R.id.t_increase_indent);
		tb.decreaseIndentItem = item.findItemById(R.id.t_decrease_indent);
		tb.highlightItem = item.findItemById(R.id.t_highlight_button);
		
		tb.highlightArrowItem = item.findItemById(R.id.t_highlight_arrow);	
		tb.textColorItem = item.findItemById(R.id.t_text_color_button);
		tb.textColorArrowItem = item.findItemById(R.id.t_text_color_arrow);
		
		tb.spellcheckItem = item.findItemById(R.id.t_spellcheck_fix);
		
		tb.printItem = item.findItemById(R.id.t_print);
		
		item.setTag(tb);		
		
		return tb;
	}
	
	@Override
	public void onViewState(int viewID, boolean check)
	{		
		// Arrow items open the colour pickers, whose choices return through the listener
		// callbacks; main buttons apply the stored choice, and all other ids go to onMenuAction.
		if (viewID == R.id.t_highlight_arrow)
		{
    		AnalyticsLogger.logEvent("Word", "toolbar", "highlight_arrow");			
			HighlightPickerDialog.create(editor.getActivity(), this).show();			
		}
		else if (viewID == R.id.t_text_color_arrow)
		{
    		AnalyticsLogger.logEvent("Word", "toolbar", "text_color_arrow");	
    		TextColorPickerDialog.create(editor.getActivity(), this).show();
		}	
		else if (viewID == R.id.t_highlight_button)
		{
    		AnalyticsLogger.logEvent("Word", "toolbar", "highlight");				
    		// A true check value applies HighlightProperty.none to the selection; false applies
    		// the stored highlightIndex.
    		if (check)
    			applyHighlight();
    		else
    			applySelectedHighlight();
		}
		else if (viewID == R.id.t_text_color_button)
		{
    		AnalyticsLogger.logEvent("Word", "toolbar", "text_color");				
			applyTextColor();
		}
		else
		{
			onMenuAction(viewID, check, "toolbar");
		}			
	}	
	
	private void applyHighlight()
	{
		editorView.documentView.applyProperties(new SingleElementProperties(SpanProperties.highlight, HighlightProperty.none), true);
		
		editor.notifyFormatChanged();
	}
	
	private void applySelectedHighlight()
	{
		editorView.documentView.applyProperties(new SingleElementProperties(SpanProperties.highlight, HighlightProperty.fromIndex(highlightIndex)), true);
		
		editor.notifyFormatChanged();	
	}
	
	private void applyTextColor()
	{
		editorView.documentView.applyProperties(new SingleElementProperties(SpanProperties.fontColor, new ColorProperty(textColor)), true);
	}
	
	/**
	 * The given value is converted through HighlightProperty.indexOfColor; when disabled, index 0
	 * is stored. In both cases the result is applied to the selection at once.
	 */
	public void setHighlightIndex(int index, boolean enabled) 
	{		
		if (enabled)
			highlightIndex = HighlightProperty.indexOfColor(index);
		else
			highlightIndex = 0;
		
		applySelectedHighlight();
		
		editor.notifyFormatChanged();		
	}	
	
	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
		applyTextColor();
		
		editor.notifyFormatChanged();
	}
	
	public void setPointerSelectEnabled(boolean enabled)
	{
		this.pointerSelectEnabled = enabled;
	}
	
	
	/**
	 * Runs 500 ms after the first tap and dispatches on the tap count reached by then, using the
	 * first press position; a count above 3 does nothing.
	 */
	class LongPressTask implements Runnable
	{
		protected boolean showPopupOnResize = false;
		
		@Override
		public void run()
		{
			if (EditModeControler.this.editorView != null)			
			{
				switch (EditModeControler.this.tapCount)
				{
					case 1:
					{
						EditModeControler.this.handleTapTimeout(
							EditModeControler.this.downX2,
							EditModeControler.this.downY2, showPopupOnResize);
					}
					break;
					case 2:
						EditModeControler.this.onDoubleTapTimeout(EditModeControler.this.downX2, EditModeControler.this.downY2);
					break;
					case 3:
						EditModeControler.this.onTripleTapTimeout(EditModeControler.this.downX2, EditModeControler.this.downY2);
					break;						
				}
			}					
		}
	}	
	
	@Override
	public void onLayoutChanged()
	{
		super.onLayoutChanged();
		if (this.inputEditable != null)
		{
			// The editable keeps a reference to the document view, so it is pointed at the current
			// one after a layout change.
			inputEditable.setEditor(editorView.documentView);
		}
	}	
	
	@Override
	public void updatePopupItems(PopupToolbar popup)
	{
		super.updatePopupItems(popup);
		
		if (editorView.isSelectionActive())
		{
			popup.setItemVisible(R.id.popup_cut, View.VISIBLE);
			popup.setItemVisible(R.id.popup_copy, View.VISIBLE);
		}
		else
		{
			popup.setItemVisible(R.id.popup_cut, View.GONE);
			popup.setItemVisible(R.id.popup_copy, View.GONE);			
		}
		
		if (editorView.hasTextInFile())
		{
			popup.setItemVisible(R.id.popup_paste, View.VISIBLE);
		}
		else
		{
			popup.setItemVisible(R.id.popup_paste, View.GONE);			
		}
		
		if (formatPainterPos != -1)
			popup.setItemVisible(R.id.popup_apply_formatting, View.VISIBLE);
		else
			popup.setItemVisible(R.id.popup_apply_formatting, View.GONE);		

		// Table design appears only with a loaded document, the cursor inside a table and table
		// editing enabled.
		if (this.editor.documentModel != null && editorView.documentView.isInTable() && editorView.isTableEditEnabled())
		{
			popup.setItemVisible(R.id.popup_table_design, View.VISIBLE);
		}
		else
		{
			popup.setItemVisible(R.id.popup_table_design, View.GONE);			
		}
		
		// Link actions show only when there is a URL at the cursor and the position is not inside
		// an inner box, which getUrlAtPosition reports through the holder.
		BooleanHolder insideInnerBox = new BooleanHolder();
		boolean hasUrlAtCursor = getUrlAtPosition(insideInnerBox) != null;
		
		if ((hasUrlAtCursor && !insideInnerBox._value))
		{
			popup.setItemVisible(R.id.popup_edit_link, View.VISIBLE);
			popup.setItemVisible(R.id.popup_remove_link, View.VISIBLE);
		}
		else
		{
			popup.setItemVisible(R.id.popup_edit_link, View.GONE);
			popup.setItemVisible(R.id.popup_remove_link, View.GONE);
		}		
	}	
	
	@Override
	public WordEditorActions.PopupClickListener createPopupListener()
	{
		return new PopupClickListener();
	}	
	
	protected void handleSingleTap(int x, int y)
	{
		editorView.setShowPopupOnResize(false);		
		
    	WordEditorView wev  = (WordEditorView)this.editorView;
		// A tap away from the cursor, or any tap while the popup is showing, moves the selection.
		// Graphics selection is enabled just for this hit and disabled again afterwards, so only
		// taps can select graphics; a tap on the cursor without a popup only repositions the
		// popup.
		if (!wev.hasCursorAt(x, y) || wev.isPopupShown())
		{
			selectionWasEmpty = wev.isSelectionActive() ? false :true;
			
			// select range
			wev.documentView.setGraphicsSelectEnabled(wev.getGraphicsSelectEnabled());
			wev.selectTextTimed(x, y, false);
			wev.documentView.setGraphicsSelectEnabled(false);
			
			if (!wev.documentView.isGraphicEditing())
				wev.setCursorPointerVisible(true);
			else
			{
				wev.onGraphicEditStateChanged(false, false);
			}					
		}
		else
		{
			wev.positionPopupLater();										
		}
	}
	
	/**
	 * Runs when no second tap followed. It shows the keyboard only if the view is not scrolling
	 * and there was no selection before the tap; otherwise it only repositions the popup when
	 * asked to.
	 */
	protected void handleTapTimeout(int x, int y, boolean showPopupOnResize)
	{	
		WordEditorView editorView = (WordEditorView)this.editorView;
    	
		if (editorView == null || 
				editorView.documentView == null || 
				editorView.documentView.isGraphicEditing())
			return;
		
		if (editorView.isScrolling() || !selectionWasEmpty)
        {
            if (showPopupOnResize)
            	editorView.positionPopupLater();
        }
        else        	
        {        	
	        // The flag must be copied into the receiver before the request, because the receiver
	        // decides about the popup when the keyboard result arrives.
	        keyboardReceiver.setShowPopupOnResize(showPopupOnResize);
			
			editorView.showKeyboardWithReceiver(keyboardReceiver);
        }		   
	}
	
	protected void handleDoubleTap(int x, int y)
	{	
		WordEditorView wev = (WordEditorView)this.editorView;
    	wev.dismissPopup();
    	selectWordAt(x, y);
    	
		if (wev.isSelectionActive())
			wev.showStartSelPointer();    	
	}
	
	protected void onDoubleTapTimeout(int x, int y)
	{
		WordEditorView wev  = (WordEditorView)this.editorView;
        wev.positionPopupLater();		
	}
	
	protected void handleTripleTap(int x, int y)
	{		
		selectParagraphAt(x ,y);
		
		WordEditorView wev = (WordEditorView)this.editorView;
		wev.showStartSelPointer();
	}
	
	protected void onTripleTapTimeout(int x, int y)
	{
		WordEditorView wev  = (WordEditorView)this.editorView;
        wev.positionPopupLater();		
	}
	
	/**
	 * Keeps a single action mode identified by id. Asking again for the active id does nothing,
	 * while a different id drops the old reference and starts the new mode; callers here use 1 for
	 * graphic editing and 2 for table design.
	 */
	public void startActionMode2(int id, ActionMode.Callback callback, View customView)	
	{
		if (actionMode != null)
		{
			if (actionModeId == id)
				return;						
			else
				actionMode = null; // re-create if there is a different mode
		}
		
		actionModeId = id;
		
		actionMode = this.editor.getActivity().startActionMode(callback);		
		
		if (customView != null)
			actionMode.setCustomView(customView);
	}	
	
	/**
	 * Finishes the mode only when the given id is the active one. Stopping mode 2 also drops the
	 * table panel, so the next showTableDesignBar builds a fresh one.
	 */
	private void stopActionMode(int id)
	{
		if (actionMode != null && actionModeId == id)
		{
			actionModeId = -1;
			actionMode.finish();
			actionMode = null;
			
			if (id == 2)
				tableDesignPanel = null;
		}
		else
			assert false;			
	}	
	
	@Override
	public void onScrollChanged(int scrollX, int scrollY)
	{
		// While mode 1 is active, later calls return early, so the callback keeps the scroll
		// position from the call that started it.
		startActionMode2(1, new GraphicEditActionModeCallback(editor, scrollX, scrollY), null);		
	}
	
	@Override
	public void onSelectionDone()
	{
		stopActionMode(1);
	}	
	
	public void showTableDesignBar()
	{
		if (tableDesignPanel == null)
			tableDesignPanel = new TableActionModeCallback(editor);	
		
		startActionMode2(2, tableDesignPanel, tableDesignPanel.getCustomView());
	}
	

	@Override
	public void onEditDone()
	{
		stopActionMode(2);	
	}	
	
	/**
	 * Shows the resize overlay and sets its guide with the allowed limits for the grabbed border.
	 * For descent 1 or 2 it works out the left and right neighbours of a column border in every
	 * row; for other values it limits a row by its current height.
	 */
	public void updateTableResizeView()
	{
		if (tableResizeState != null && tableResizeState.box.extent != null)
		{
			editorView.showTableResize();			
			
			BoxMaster.LayoutState hitTest = tableResizeState.box;
			BoxMaster.LayoutState.BoxExtent extent = tableResizeState.box.extent;
			
			boolean isVertical = extent.descent == 3 || extent.descent == 4;
			
			int narrowMin = -1;
			int narrowMax = -1;
			
			if (extent.descent != 1 && extent.descent != 2)
			{
				// vertical resize
				TableGrid2 table = hitTest.getParentBox();
				PageLayout rowPage = hitTest.getParagraphBox();
				
				int rowIndex;
				// The row whose height changes is the wrapper's last cell row for descent 4 with a
				// wrapper, the row above for descent 3, and otherwise the hit row. A negative
				// index, such as the row above the first row, leaves the overlay without a guide.
				if (extent.descent == 4 && hitTest.getParagraphBox().hasWrapper())
				{				
					rowIndex = table.getRowIndexOf(table.getCell(hitTest.getParagraphBox().getWrapperEnd()));
				}
				else if (extent.descent == 3)
				{				
					rowIndex = table.getRowIndexOf(rowPage) - 1;
				}
				else
				{
					rowIndex = table.getRowIndexOf(rowPage);
				}
				
				if (rowIndex < 0)
					return;				
							
				narrowMin = table.getRowHeight(rowIndex);
				narrowMax = -1;
			}
			else
			{
				TableGrid2 table = extent.paragraph;
				// The grabbed cell is found at the extent's offset minus its left offset, and its
				// column index within the row is worked out from there.
				PageLayout cell = (PageLayout)table.iteratorAtOffset(extent.index - extent.leftOffset).getElement();
				
				int leftCellIndex = table.getCellIndex(cell);				
				int cellIndex2 = table.getCellIndex(cell);
				
				IntRef colIndex = new IntRef();
				int rowIndex = table.findRowAndOffset(cellIndex2, colIndex);				
				
				// compute x offset of the column border
				float leftOffset = 0;
				// Summing the widths of the cells before it gives the x of the cell's left border;
				// descent 2 adds the cell's own width below to use its right border instead.
				for (int i = 0; i < colIndex._value; ++i)
				{
					leftOffset += table.getCell(table.rowCells[rowIndex][i]).width();
				}
				
				// cell to the left and right
				int rightCellIndex;
								
				// On a left border the neighbours are the previous cell and this one, unless the
				// cell is in the first column, where there is no left neighbour (-1). On a right
				// border they are this cell and the next one, unless the cell is the last in its
				// row.
				if (extent.descent == 1)
				{
					if (colIndex._value > 0)
					{
						rightCellIndex = leftCellIndex--;												
					}
					else
					{
						rightCellIndex = leftCellIndex;
						leftCellIndex = -1;
					}
				}
				else
				{
					rightCellIndex = colIndex._value + 1 < table.rowCells[rowIndex].length ? leftCellIndex + 1 : -1;
				}
				
				if (extent.descent == 2)
				{
					leftOffset += table.getCell(cellIndex2).width();
				}
				
				tableResizeState.cellPairs.clear();
				
				// Each row gets a pair holding the cell ending exactly at the border and the cell
				// starting there, compared with a 0.001 tolerance for float sums. A cell spanning
				// across the border leaves null in the pair. For example, with widths 100, 150 and
				// 80 and the border at 250, the second cell is the left cell and the third the
				// right.
				for (int i = 0; i < table.rowCells.length; ++i)
				{
					float pos = 0;
					
					PageLayout leftCell = null;
					PageLayout rightCell = null;
					
					for (int j = 0; j < table.rowCells[i].length; ++j)
					{
						PageLayout cellSubs = table.getCell(table.rowCells[i][j]);
						float w = table.getCell(table.rowCells[i][j]).width();
						
						if (table.rowCells[i][j] == leftCellIndex)
						{
							// The limits are the content widths (width minus left and right
							// margins) of the neighbouring cells found in any row.
							narrowMin = cellSubs.width() - cellSubs.getLeftMargin() - cellSubs.getRightMargin();
						}
						
						if (table.rowCells[i][j] == rightCellIndex)
						{
							narrowMax = cellSubs.width() - cellSubs.getLeftMargin() - cellSubs.getRightMargin();
						}						
						
						// cell which starts at the border
						if (Math.abs(pos - leftOffset) < 0.001)												
							rightCell = cellSubs;						
						// cell which ends at the border
						else if (Math.abs(pos + w - leftOffset) < 0.001)						
							leftCell = cellSubs;						
						else	
						{
							if (pos > leftOffset)
								break;
						}
						
						pos += w;
					}
					
					tableResizeState.cellPairs.add(new Pair<PageLayout, PageLayout>(leftCell, rightCell));
				}				
			}
			
			IntRef cellLeft = new IntRef();
			IntRef cellRight = new IntRef();
			
			// Cell bounds are measured one pixel above the extent. A column guide starts at the
			// cell's left bound in page x, and a row guide at its right bound in page y; -1 means
			// no limit.
			editorView.documentView.computeCellBounds(extent.x, extent.y - 1, null, cellLeft, cellRight);
			
			if (!isVertical)
			{
				editorView.getTableResizeView().setGuide(
					cellLeft._value, 
					isVertical, 
					narrowMin == -1 ? -1 : editorView.documentView.toPageX(narrowMin), 
					narrowMax == -1 ? -1 : editorView.documentView.toPageX(narrowMax));					
			}
			else
			{
				editorView.getTableResizeView().setGuide(
					cellRight._value, 
					isVertical, 
					narrowMin == -1 ? -1 : editorView.documentView.toPageY(narrowMin), 
					narrowMax == -1 ? -1 : editorView.documentView.toPageY(narrowMax));			
			}
		}
		else
		{
			assert false;			
		}		
	}	
	
	/**
	 * Applies the resize only if the overlay was actually dragged, then always hides the overlay
	 * and drops the state, so a long press released without dragging changes nothing.
	 */
	public void commitTableResize()
	{
		if (tableResizeState != null && tableResizeState.box.extent != null)
		{
			BoxMaster.LayoutState.BoxExtent extent = tableResizeState.box.extent;		
			
			if (editorView.getTableResizeView().dragging)
			{
				int pos = 0;
				if (extent.descent != 1 && extent.descent != 2)
				{
					int xymov = editorView.documentView.computeRowResize(editorView.getTableResizeView().getXYMovement());					
					PageLayoutModel layoutModel = editorView.documentView.getPageLayoutModel();
					assert layoutModel != null;
					
					TableGrid2 table = extent.paragraph;
					PageLayout subs = table.getCell(table.rowCells[extent.length][0]);
					
					// The new row size is extent.tabLevel minus the vertical margins and padding
					// of the row's first cell, plus the converted drag distance.
					pos = extent.tabLevel - subs.getBottomMargin() - subs.getPaddingBottom() -  subs.getTopMargin() - subs.getPaddingTop() + xymov;											
				}
				else
				{
					pos = editorView.documentView.computeColumnResize(editorView.getTableResizeView().getXYMovement());
				}

				editorView.documentView.applyTableResize(tableResizeState, pos);
			}
			
			editorView.hideTableResize();
			tableResizeState = null;
		}
		else
		{
			assert false;			
		}			
	}
	
	@Override
	protected void applyDensity(float density)
	{
		super.applyDensity(density);
		// Scales the 20-unit offset by density / 72: a density of 72 keeps 20, 144 gives 40, and
		// 160 gives 44 after truncation.
		this.handleOffset = (int)(20*density/72.0);		
	}	

	private void handleLongPressMove(int x, int y)
	{
		dragHintPopup.dismiss();
		
		// Clearing the anchor marks the threshold as passed, so later moves in mode 8 are applied
		// without the resizeSlop check.
		downY = -1;
		downX = -1;
		
		// Selects at a point resizeSlop above the finger with keep-selection-on-hit turned on for
		// just this call, then shows the cursor pointer.
		editorView.setKeepSelectionOnHit(true);
		editorView.selectRangeNoHint(x, y - resizeSlop);
		editorView.setKeepSelectionOnHit(false);
		editorView.showCursorPointer();
	}
}
