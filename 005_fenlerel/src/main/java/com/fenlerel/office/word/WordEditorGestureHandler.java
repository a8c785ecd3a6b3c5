/*
 * Handles touch, key and menu input for the word editor in a mode that allows scrolling, cursor
 * placement, word selection and copying, while disabling menu items and hiding the editing popup
 * entries. Touch events go first to a GestureDetector, which reports double taps and confirmed
 * single taps back to this class. Down, up and move events the detector does not consume are
 * handled here: dragging the selection pointers, detecting horizontal swipes and passing larger
 * moves on. touchTarget, recorded on each such ACTION_DOWN, is what a later confirmed single tap
 * places the cursor at.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.menu.ActionMenu;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ui.EditButtonHelper;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.ui.PopupMenuBar;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;

public class WordEditorGestureHandler extends WordEditorActions 
	implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
	private GestureDetector gestureDetector;
	private LayoutState touchTarget;
	
	public WordEditorGestureHandler(WordEditor wordEditor, Dialog progressDialog, WordEditorView view)
	{
		super(wordEditor, progressDialog, view, false);
		// The class is its own gesture and double-tap listener, so every detector callback below
		// returns into this object.
		gestureDetector = new GestureDetector(wordEditor.getActivity(), this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	@Override
	public void enable()
	{
		editorView.showPopup(AppResources.LayoutIds.word_cursor_popup);
		
		WordEditorView v = editorView;
		
		v.hideKeyboard();
		v.hideStartSelPointer();
		
		// Entering the mode collapses any selection to offset 0 before the view and cursor are
		// refreshed.
		v.documentView.setSelection(0, 0);
		
		refreshView();
		updateCursor();
		
		v.inputMethodManager.restartInput(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bHandled = false;
		
		WordEditorView wordEditorView = editorView;
		DocumentModel doc = editor.documentModel;
		// Keys are handled only when a document is loaded and bit 0x2 of its flags is clear;
		// otherwise false is returned so the key can be handled elsewhere.
		boolean bCanEdit = doc != null && ((doc.getFlags() & 2) == 0);
		
		if (bCanEdit)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				// Arrow keys scroll by a fixed 20 pixels instead of moving the cursor.
				wordEditorView.scrollBy(0,-20);
				bHandled = true;
				break;
						
			case KeyEvent.KEYCODE_DPAD_DOWN:
				wordEditorView.scrollBy(0,20);
				bHandled = true;
				break;
			
			case KeyEvent.KEYCODE_DPAD_LEFT:
				wordEditorView.scrollBy(-20,0);
				bHandled = true;
				break;
	
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				wordEditorView.scrollBy(20,0);
				bHandled = true;
				break;				

			case KeyEvent.KEYCODE_MOVE_HOME:
				wordEditorView.documentView.goToStart();
				bHandled = true;
				break;
				
			case KeyEvent.KEYCODE_MOVE_END:
				wordEditorView.documentView.goToEnd();
				bHandled = true;
				break;
			}
		}
		
		return bHandled;
	}
	
	@Override
	protected boolean handleTouchGesture(MotionEvent event)
	{
		boolean bHandled = true;
		boolean bShowPopup = false;
		
		final int x = (int) event.getX();
		final int y = (int) event.getY();
	
		// The popup is dismissed on every touch and shown again later only if a branch below asks
		// for it.
		editorView.dismissPopup();
		refreshView();
		
		// Only events the detector does not report as consumed reach the switch; the second tap of
		// a double tap is consumed through onDoubleTap returning true.
		if (!gestureDetector.onTouchEvent(event))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				recordTouch(event);
				dragState = 0;
				bHandled = handleSelPointerDown(x, y);
				
				// Recorded for onSingleTapConfirmed, which runs after this down once no second tap
				// follows.
				touchTarget = editorView.documentView.findLayoutAt(x, y);
				editor.onLayoutTouched(touchTarget);

				break;
				
			case MotionEvent.ACTION_UP:
				recordTouch(event);
				// 3 and 4: the start or the end selection pointer is being dragged
				if (dragState != 3 && dragState != 4)
					bHandled = false;
				else
				{
					velocityTracker.addMovement(event);
					// Units of 1000 give velocity in pixels per second, the same unit as the
					// scaled minimum fling velocity. For example, with a minimum of 50, an X
					// velocity of 120 is a right swipe, -120 a left swipe and 30 no swipe.
					velocityTracker.computeCurrentVelocity(1000);
					float velocityX = velocityTracker.getXVelocity();
					float minFlingVelocity = ViewConfiguration.get(editor.getActivity()).getScaledMinimumFlingVelocity();
					boolean bSwiped;
					if (velocityX >= minFlingVelocity)
					{
						onSwipeRight();
						bSwiped = true;
					}
					else if (velocityX <= -minFlingVelocity)
					{
						onSwipeLeft();
						bSwiped = true;
					}
					else
						bSwiped = false;
					
					if (bSwiped)
						editorView.documentView.applySwipe(getSwipeTarget());
					else if (dragState == 3)
						editorView.documentView.placeSelPointer(x - dragOffsetX, y - dragOffsetY);
					else if (dragState == 4)
						editorView.documentView.placeSelPointer(x - dragOffsetX, y - dragOffsetY);
					
					if (dragState == 3)
						editorView.setStartSelPointerPressed(false);
					else if (dragState == 4)
						editorView.setEndSelPointerPressed(false);
					
					bShowPopup = true;
				}
				editorView.cancelPopupPositioning();
				break;

			case MotionEvent.ACTION_MOVE:
				recordTouch(event);
				if (isSelPointerDragged())
				{
					dragSelPointer(x, y);
					break;
				}
				// Moves are measured as the sum of the x and y distances, so moving 6 and 5 pixels
				// totals 11 and is passed on when touchSlop is below 11.
				if ((int) (Math.abs(event.getX() - downX) + Math.abs(y - downY)) > touchSlop)
				{
					editorView.cancelPopupPositioning();
					bHandled = false;
				}
				break;
				
			default:
				bHandled = false;
				break;
			}
			
			if (bShowPopup)
				editorView.positionPopupLater();
		}
		
		return bHandled;
	}
	
	private void refreshView()
	{
		editorView.updateView();
	}

	private void updateCursor()
	{
		editorView.documentView.refreshCursor();
		editorView.hideStartSelPointer();
		editorView.invalidate();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false keeps the detector from reporting an ordinary down as consumed, so
		// handleTouchGesture still runs its own ACTION_DOWN branch.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		
		selectWordAt(x, y);
		
		// Both the start pointer and the popup are shown only when selectWordAt actually produced
		// a selection.
		if (editorView.isSelectionActive())
		{
			editorView.showStartSelPointer();
			editorView.positionPopupLater();
		}
		
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		// A tap on the existing cursor while no popup is shown only brings the popup back; any
		// other tap tries to move the cursor to touchTarget.
		if (!editorView.hasCursorAt(x, y) || editorView.isPopupShown())
		{
			if (editorView.placeCursor(touchTarget))
			{
				editorView.positionPopupLater();
			    updateCursor();
			}				
		}
		else
			editorView.positionPopupLater();
			
		return true;
	}

	@Override
	public void onViewAction(ActionMenu menu) 
	{
		int count = menu.size();
		// Every item is disabled first; the spell-check item is then hidden when spell checking is
		// unavailable or viewer mode is on, and otherwise left visible but disabled.
		for (int i = 0; i < count; i++)
			menu.getItem(i).setEnabled(false);
		
		boolean bShowSpellCheck = !AdSettings.isViewerMode() && AdSettings.isSpellCheckAvailable();
		if (!bShowSpellCheck)
			menu.findItem(AppResources.IdRes.t_spellcheck_fix).setVisible(bShowSpellCheck);
	}

	@Override
	public void onLayoutChanged()
	{
		super.onLayoutChanged();
		editorView.updateView();
	}

	@Override
	public void updatePopupItems(PopupMenuBar popup) 
	{
		super.updatePopupItems(popup);
		
		popup.setItemVisibility(AppResources.IdRes.popup_cut, View.GONE);
		// Copy is the only popup entry this mode can show, and only while a selection exists.
		popup.setItemVisibility(AppResources.IdRes.popup_copy, editorView.isSelectionActive() ? View.VISIBLE : View.GONE);
		popup.setItemVisibility(AppResources.IdRes.popup_paste, View.GONE);
		popup.setItemVisibility(AppResources.IdRes.popup_apply_formatting, View.GONE);
		popup.setItemVisibility(AppResources.IdRes.popup_table_design, View.GONE);
		popup.setItemVisibility(AppResources.IdRes.popup_edit_link, View.GONE);
		popup.setItemVisibility(AppResources.IdRes.popup_remove_link, View.GONE);
	}
	
	@Override
	public void onScaleStart(ListenerHolder listener)
	{
		// Pending popup placement is cancelled before the base class starts scaling.
		editorView.cancelPopupPositioning();
		super.onScaleStart(listener);
	}

	@Override
	protected void updateMenuItems(Menu menu)
	{
		if (AdSettings.isViewerMode())
		{
			MenuItem mi = menu.findItem(AppResources.IdRes.wordeditor_save_action);
			if (mi != null)
				mi.setVisible(false);
		}
	}

	@Override
	public void onActivate()
	{
		WordEditorView editorView = this.editorView;
		
		// On activation, the start pointer is shown again when the document view still holds a
		// selection.
		if (editorView.documentView.hasSelection())
			editorView.showStartSelPointer();
	}
	
	@Override
	public void onPauseEditor()
	{
		View viewerEditButton = editor.getActivity().findViewById(AppResources.IdRes.wordeditor_viewer_edit);
		// The edit button is looked up through the activity and refreshed each time the editor
		// pauses.
		EditButtonHelper.update(editor.getActivity(), viewerEditButton);
	}
}
