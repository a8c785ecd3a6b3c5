/*
 * Handles touch, gesture and key input for a viewing mode of the word editor. Every finger-down
 * first dismisses the menu and clears any selection, and then the event goes to a GestureDetector.
 * Only when the detector does not consume it does handleTouchDown select a word, clear selection
 * state or check the touch slop. Double taps switch between two zoom levels, arrow and Home/End
 * keys scroll, and enable() resets the view for this mode. All popup menu items are disabled, and
 * the paste, cut, insert, format, undo, redo and delete entries of the popup bar are hidden.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.ui.PopupWindowHelper;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.View;

public class WordTouchController extends EditorActionHandler implements OnDoubleTapListener, OnGestureListener
{
    /**
     * Set once at construction; it decides which pair of zoom levels onDoubleTap switches between.
     */
    private boolean isTablet = false;
    private GestureDetector gestureDetector;

    public WordTouchController(WordEditor wordEditor, Dialog dialog, WordEditorView wordView)
    {
        super(wordEditor, dialog, wordView, false);
        isTablet = VersionCompatibilityUtils.isLargeScreen(wordEditor);
        // This controller is both the gesture listener and the double-tap listener, so its
        // callbacks' return values decide what the detector consumes.
        gestureDetector = new GestureDetector(wordEditor, this);
        gestureDetector.setOnDoubleTapListener(this);
    }
    
    /**
     * Clears the selection both in the editor view and in its word view, then redraws.
     */
    private void resetSelectionAndRedraw()
    {
        WordEditorView _editorView = editorView;
        _editorView.clearSelectionAndHide();
        _editorView.wordView.clearSelection();
        _editorView.invalidate();
    }

    @Override
    protected boolean handleTouchDown(MotionEvent event)
    {
        // This runs for a finger-down event before the gesture detector sees it, so any earlier
        // selection is dropped first.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            editorView.dismissMenu();
            resetSelectionAndRedraw();
        }
        boolean isConsumed = true;
        
        // Of this class's callbacks only onDoubleTap and onSingleTapConfirmed return true, so most
        // events reach the switch below. Those events return false unless a move stays within the
        // slop.
        if (!gestureDetector.onTouchEvent(event))
        {
            isConsumed = false;
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // Hit-tests the layout at the touch point and records the result on the editor;
                // the popup is shown, after a delay, only when a word gets selected there.
                LayoutState hitBox = editorView.wordView.getCursorAt((int) event.getX(), (int) event.getY());
                editor.setSelectedBox(hitBox);
                if (editorView.selectWordAt(hitBox))
                    editorView.showPopupDelayed();
                break;
            case MotionEvent.ACTION_UP:
                editorView.clearSelectionState();
                break;
            // Distance from the down point is measured as |dx| + |dy|: from (100,100) to (104,103)
            // it is 7, which keeps the event consumed only if the slop is at least 7.
            case MotionEvent.ACTION_MOVE:
                // only a move within the touch slop keeps the event consumed
                if ((int)(Math.abs(event.getX() - touchDownX) + Math.abs(event.getY() - touchDownY)) > touchSlop)
                    editorView.clearSelectionState();
                else
                    isConsumed = true;
                break;
            default:
            }
        }
        return isConsumed;
    }

    @Override
    public void onAfterMenu()
    {
        super.onAfterMenu();
        // The selection is cleared after the superclass has handled the menu.
        editorView.clearSelectionAndHide();
    }

    @Override
    public void onPopupBuilt(MenuBuilder popup)
    {
        // Every item of the built popup is disabled.
        for (int i = 0; i < popup.size(); i++)
        {
            popup.getItemAt(i).setEnabled(false);
        }
    }

    @Override
    protected void prepareMenu(Menu menu)
    {
    }
    
    @Override
    public void updatePopupBar(PopupWindowHelper popupBar)
    {
        super.updatePopupBar(popupBar);
        // Applied after the superclass update, so these entries stay hidden whatever that update
        // set.
        popupBar.setItemVisibility(AppViewIds.popupPaste, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupCut, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupInsert, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupFormat, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupRedo, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupDelete, android.view.View.GONE);
        popupBar.setItemVisibility(AppViewIds.popupUndo, android.view.View.GONE);
    }

    @Override
    public void onScaleBegun(ScaleGestureHelper scaleHelper)
    {
        // Selection state is dropped before the superclass starts scaling.
        editorView.clearSelectionState();
        super.onScaleBegun(scaleHelper);
    }

    @Override
    public void enable()
    {
        WordEditorView _editorView = editorView;
        // Puts the view into its viewing state: viewing popup, handles hidden, no cursor blink,
        // scrolled to the top-left and selection cleared. The input method is then restarted for
        // this view.
        _editorView.showPopupForMode(AppLayouts.viewModePopup);
        _editorView.onHandlesHidden();
        _editorView.wordView.setCursorBlink(false);
        _editorView.wordView.scrollTo(0, 0);
        resetSelectionAndRedraw();
        _editorView.inputMethodManager.restartInput(_editorView);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        View _wordView = editorView.wordView;
        float factor = _wordView.getZoom();
        // A tolerance of 0.0001 is used because zoom is a float. Any zoom other than the first
        // level of the pair goes to that level: on a large screen 0.6 becomes 1.0 and 1.0 becomes
        // 0.5; otherwise 0.75 becomes 0.25 and anything else becomes 0.75.
        if (isTablet)
        {
            if (Math.abs(factor - 1.0) < 0.0001)
            {
                _wordView.setZoom(0.5f);
            }
            else
            {
                _wordView.setZoom(1.0f);
            }
        }
        else
        {
            if (Math.abs(factor - 0.75) < 0.0001)
            {
                _wordView.setZoom(0.25f);
            }
            else
            {
                _wordView.setZoom(0.75f);
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	WordEditorView _editorView = editorView;
        boolean handled = false;
        DocumentModel documentModel = editor.document;
        // Keys are handled only when a document is loaded and bit value 2 of its protection flags
        // is clear; otherwise false is returned so the caller can process the key.
        boolean documentTypeIsNotTXT = documentModel != null && (documentModel.getProtectionFlags() & 2) == 0;
        if (documentTypeIsNotTXT)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Each arrow press scrolls by 20 in the arrow's direction, while Home and End jump
                // to the top and bottom.
                _editorView.scrollBy(0, -20);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                _editorView.scrollBy(0, 20);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                _editorView.scrollBy(-20, 0);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                _editorView.scrollBy(20, 0);
                handled = true;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                _editorView.wordView.scrollToTop();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                _editorView.wordView.scrollToBottom();
                handled = true;
                break;
            default:
            }
        }
        return handled;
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
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Confirmed single taps are consumed without further action.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
}
