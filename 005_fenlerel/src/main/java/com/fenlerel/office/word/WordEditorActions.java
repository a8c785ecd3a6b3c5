/*
 * Base controller for a word-processing editor screen. It turns touch, pinch, key shortcut, menu
 * and popup clicks into document and view operations, and subclasses supply gesture handling, key
 * handling and extra menu items. A down event goes first to the subclass through
 * handleTouchGesture; only when the subclass declines does this class arm a long-press timer task,
 * whose action depends on edit mode and on whether the touch hits the cursor. updateMenu rebuilds
 * menu state from the document's lock flags, and MenuState remembers the last applied values so
 * that group enable and disable run only on a change. Copy, cut, paste and drag-move run on worker
 * threads bracketed by showBusy and hideBusy.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.ActionItem;
import com.fenlerel.android.ui.menu.MenuHelper;
import com.fenlerel.evernote.EvernoteUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.PrintJobs;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.ui.ActionDialog;
import com.fenlerel.office.ui.ActionTimerTask;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.ui.MultiTouchSupport;
import com.fenlerel.office.ui.PopupToolbar;
import com.fenlerel.office.util.BooleanHolder;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.clipboard.WordClipboard;
import com.fenlerel.office.word.documentModel.AssetOpener;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;
import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.fields.HyperlinkFieldParser;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFileSession;
import com.fenlerel.util.CharUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Receives scale and drag callbacks from a ListenerHolder when multi-touch is supported. It holds
 * the editor, view and dialog references until destroy clears them.
 */
public abstract class WordEditorActions implements ListenerHolder.Listener {

    /**
     * Items enabled or disabled as one group when the document's bit 1 lock flag changes.
     * word_search, wordeditor_close, word_newfile and word_openfile also appear in viewMenuIds, so
     * either group's change can toggle them.
     */
    private static final int[] editMenuIds = {
        IdRes.wordeditor_undo,
        IdRes.wordeditor_redo,
        IdRes.wordeditor_save,
        IdRes.wordeditor_save_as,
        IdRes.go_to_bookmark,
        IdRes.wordeditor_font,
        IdRes.insert_table,
        IdRes.insert_break,
        IdRes.insert_link,
        IdRes.paragraph_formating,
        IdRes.insert_list,
        IdRes.insert_bookmark,
        IdRes.wordeditor_cut,
        IdRes.wordeditor_copy,
        IdRes.wordeditor_paste,
        IdRes.wordeditor_list_increase_indent,
        IdRes.wordeditor_list_decrease_indent,
        IdRes.wordeditor_list_remove,
        IdRes.wordeditor_close,
        IdRes.word_search,
        IdRes.wordeditor_delete,
        IdRes.insert_picture,
        IdRes.insert_pic_from_cam,
        IdRes.word_newfile,
        IdRes.word_openfile
    };

    /**
     * Items enabled or disabled as one group when the bit 2 lock flag, which the code calls
     * protection, changes state.
     */
    private static final int[] viewMenuIds = {
        IdRes.wordeditor_zoom_fit_width,
        IdRes.wordeditor_zoom_fit_page,
        IdRes.wordeditor_zoom_100,
        IdRes.wordeditor_zoom_75,
        IdRes.wordeditor_zoom_50,
        IdRes.wordeditor_zoom_25,
        IdRes.reveal_formating,
        IdRes.spacial_symbols,
        IdRes.go_to_top,
        IdRes.go_to_bottom,
        IdRes.wordeditor_select_all,
        IdRes.word_search,
        IdRes.wordeditor_close,
        IdRes.wordeditor_fullscreen,
        IdRes.wordeditor_normal_screen,
        IdRes.start_select,
        IdRes.end_select,
        IdRes.wordeditor_protect,
        IdRes.toggle_keyboard,
        IdRes.word_newfile,
        IdRes.word_openfile,
        IdRes.switch_to_page_view,
        IdRes.switch_to_web_view,
    };

    /**
     * Items shown only in edit mode; updateMenu toggles them only when allItems is true and the
     * cached edit mode differs.
     */
    private static final int[] undoSaveMenuIds = {
        IdRes.wordeditor_save,
        IdRes.wordeditor_undo_action,
        IdRes.wordeditor_redo_action,
    };

    /**
     * Action mode whose menu refreshMenu and prepareActionMenu invalidate; null when none is
     * active.
     */
    protected ActionMode actionMode;
    /**
     * Velocity tracker fed by trackVelocity; it is recycled and nulled when trackVelocity gets a
     * null event.
     */
    protected VelocityTracker velocityTracker;
    /**
     * Zoom scale captured in onScaleStart; the detector's scale is relative to it, so 1.0 times
     * 1.5 gives 1.5.
     */
    private float zoomStart;
    /**
     * Pending long-press task. It is null when none is scheduled, or once it has fired or been
     * cancelled, and the long-press actions check this to ignore stale runs.
     */
    protected TimerTask longPressTask;
    /**
     * Set when the insertion long press shows the popup; onTouchEvent ignores events until the
     * next ACTION_DOWN clears it.
     */
    private boolean longPressFired;
    /**
     * Coordinates of the last down that armed a long press; the long-press actions and
     * getSelectedText read them.
     */
    protected int downX;
    protected int downY;
    /**
     * Pinch focus from the previous scale or drag callback; the difference to the new focus gives
     * the scroll step.
     */
    private float lastFocusX;
    private float lastFocusY;
    /**
     * Cache of the values applied to the current menu; it is created lazily and dropped by
     * clearMenuState.
     */
    private MenuState menuState;
    protected int touchState;
    /**
     * Current touch interaction: 3 and 4 drag the start and end selection pointers, 6 drags the
     * cursor pointer, and 8 follows the selection long press. Pinch detection runs only in modes
     * 0, 1 and 5.
     */
    protected int touchMode;
    /**
     * Distance from the touch point to the dragged pointer's origin, kept so the pointer does not
     * jump under the finger.
     */
    protected int dragOffsetX;
    protected int dragOffsetY;
    /**
     * Current word-scroll animation; a running animator stops when this field points to a newer
     * one.
     */
    protected ScrollAnimator scrollAnimator;
    /**
     * Defaults that applyDensity, called from the constructor, overwrites with density-scaled
     * values.
     */
    protected int dragThreshold = 40;
    protected int touchSlop = 16;

    /**
     * Last menu passed to updateMenu or prepareActionMenu; refreshMenu reuses it until clearMenu.
     */
    Menu menu = null;

    /**
     * True after the scale detector consumed an event; further events are dropped until ACTION_UP
     * or ACTION_CANCEL.
     */
    private boolean pendingTouchCancel = false;

    // text position the format painter takes its format from, -1 if inactive
    protected int formatPainterPos = -1;

    // set while the format painter is being applied
    protected boolean suppressFormatReset = false;

    protected WordEditor editor;
    protected Dialog dialog;
    protected WordEditorView editorView;
    boolean editMode;
    private ListenerHolder scaleGesture;
    private ActionDialog selectionLongPressAction;
    protected PopupWindow dragHintPopup;
    private ActionDialog insertionLongPressAction;
    private ActionDialog cursorLongPressAction;

    /**
     * Stores the collaborators, scales the touch thresholds to the screen density, and builds the
     * three long-press actions plus the drag-hint popup. The scale listener is only created when
     * multi-touch is supported, so scaleGesture may stay null.
     */
    public WordEditorActions(WordEditor editor, Dialog dialog,
        WordEditorView editorView, boolean editMode)
    {
        this.editor = editor;
        this.dialog = dialog;
        this.editorView = editorView;
        this.editMode = editMode;
        applyDensity(this.editor.getScreenDpi());

        if (MultiTouchSupport.isSupported())
        {
            this.scaleGesture = new ListenerHolder();
            this.scaleGesture.setListener(this);
        }

        // Long press on the existing selection in edit mode; it turns the touch into a drag of the
        // selection.
        this.selectionLongPressAction = new ActionDialog(this.editor.getActivity())
        {
            protected void onLongPress()
            {
                // A null task means the press was cancelled by movement or release before this
                // ran, so nothing happens.
                if (longPressTask != null)
                {
                    WordEditorActions.this.editorView.hidePopup();

                    // from now on the touch is considered a drag action
                    touchMode = 8;

                    // show the drag hint above the touch point
                    dragHintPopup.getContentView().measure(0, 0);
                    // measure(0, 0) passes unspecified specs, so these are the hint's natural
                    // size. For a 120x40 hint and a press at (300, 500), the popup is placed at
                    // (240, 460), centred above the finger.
                    int w = dragHintPopup.getContentView().getMeasuredWidth();
                    int h = dragHintPopup.getContentView().getMeasuredHeight();
                    dragHintPopup.showAtLocation(WordEditorActions.this.editorView, 0, downX - w / 2, downY - h);

                    // provide haptic feedback
                    WordEditorActions.this.editorView.performHapticFeedback(
                        HapticFeedbackConstants.LONG_PRESS
                    );

                    // Clearing the task marks the long press as consumed, so a later cancel in
                    // onTouchEvent has nothing to stop.
                    longPressTask = null;
                }
            }
        };

        // The hint view is inflated once and reused for every selection drag.
        View dragHint = ((LayoutInflater)this.editor.getActivity().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
            inflate(AppResources.LayoutIds.sel_drag_hint_layout, null, false);

        // -2 is the framework's wrap-content size, and false keeps the popup from taking focus.
        this.dragHintPopup = new PopupWindow(dragHint, -2, -2, false);

        // Long press away from the cursor in edit mode; it shows the editing popup.
        this.insertionLongPressAction = new ActionDialog(editor.getActivity())
        {
            protected void onLongPress()
            {
                DocumentModel dm = WordEditorActions.this.editor.documentModel;
                // Only when lock bit 2 is clear and the task was not cancelled; otherwise the
                // press is ignored.
                boolean unprotected = (dm.getLockFlags() & 2) == 0;

                if (unprotected && longPressTask != null)
                {
                    longPressTask = null;
                    WordEditorActions.this.editorView.showPopup();
                    // touch events are ignored until the next finger down
                    longPressFired = true;
                }
            }
        };

        // Long press in view mode; it selects the word under the finger and opens the popup only
        // if a selection resulted.
        this.cursorLongPressAction = new ActionDialog(editor.getActivity())
        {
            protected void onLongPress()
            {
                selectWordAt(downX, downY);

                if (WordEditorActions.this.editorView.isSelectionActive())
                {
                    WordEditorActions.this.editorView.enterSelectionMode();
                    WordEditorActions.this.editorView.showPopup();
                }
            }
        };
    }

    /**
     * Reapplies state to the cached menu, if any, and asks an active action mode to rebuild its
     * items.
     */
    public void refreshMenu(boolean allItems)
    {
        if (menu != null)
        {
            updateMenu(menu, allItems);
        }

        if (actionMode != null)
        {
            actionMode.invalidate();
        }
    }

    /**
     * Forgets the cached menu so refreshMenu stops touching it.
     */
    public void clearMenu()
    {
        menu = null;
    }

    /**
     * Dropping the cache makes the next updateMenu treat every tracked value as changed and
     * reapply the groups.
     */
    public final void clearMenuState()
    {
        menuState = null;
    }

    /**
     * Sets enabled and visible state of every known item from the lock flags, edit mode,
     * selection, view mode and screen mode. Group enables happen before per-item settings and
     * group disables after them, including after the subclass's updateMenuItems, so a group
     * disable always wins. allItems also covers undo, redo and save action items and the
     * backscreen entry.
     */
    public final void updateMenu(Menu menu, boolean allItems)
    {
        this.menu = menu;

        boolean editable, unprotected;

        // Without a document both flags are false, so edit and view groups are treated as locked.
        DocumentModel dm = editor.documentModel;
        if (dm != null)
        {
            editable = (dm.getLockFlags() & 1) == 0;
            unprotected = (dm.getLockFlags() & 2) == 0;
        }
        else
        {
            editable = false;
            unprotected = false;
        }

        // MenuState fields hold the last applied editable, unprotected and editMode values despite
        // their names.
        if (menuState == null)
            menuState = new MenuState();

        MenuState ms = menuState;

        // menu has changed, invalidate cache
        if (ms.cachedMenu != menu)
        {
            // A new menu object starts with the negated current values, so every change-driven
            // branch below fires once. For example, editable true stores false, and the edit group
            // is then enabled.
            ms.cachedMenu = menu;
            ms.cachedLocked = !editable;
            ms.cachedProtected = !unprotected;
            ms.cachedEditMode = !editMode;
        }

        // Undo, redo and save items are shown or hidden only on an edit-mode change, to avoid
        // touching them on every refresh.
        if (allItems)
        {
            // show or hide undo/redo/save items based on edit mode
            if (ms.cachedEditMode != editMode)
                MenuHelper.setItemsVisible(menu, undoSaveMenuIds, editMode);

            setMenuItemVisible(menu, IdRes.turn_on_backscreen, editor.isBackscreenAvailable());
            setMenuItemEnabled(menu, IdRes.turn_on_backscreen, editor.isBackscreenEnabled());
        }

        // The edit group is enabled only on the transition to editable; the matching disable runs
        // near the end of the method.
        if (ms.cachedLocked != editable && editable)
        {
            // enable only items for edit case
            MenuHelper.setItemsEnabled(menu, editMenuIds, true);
        }

        if (ms.cachedProtected != unprotected && unprotected)
        {
            // enable the view items
            MenuHelper.setItemsEnabled(menu, viewMenuIds, true);
        }

        // Top-level edit, insert and format menus follow edit mode; setMenuItemVisible also
        // toggles their submenu items.
        if (ms.cachedEditMode != editMode)
        {
            // make the menu visibility dependent of edit mode
            setMenuItemVisible(menu, IdRes.wordeditor_edit, editMode);
            setMenuItemVisible(menu, IdRes.wordeditor_insert, editMode);
            setMenuItemVisible(menu, IdRes.wordeditor_format, editMode);
        }

        // The table menu appears only while editing with the cursor inside a table.
        setMenuItemVisible(menu, IdRes.wordeditor_table,
            editMode && editorView.documentView.isInTable()
        );

        // this only available in debug mode
        if (!DebugFlags.DEBUG)
            menu.findItem(IdRes.reveal_formating).setVisible(false);

        // register
        menu.findItem(IdRes.word_register).setVisible(
            IntentUtils.canRegister(editor.getActivity())
        );

        // toggle between start and end selection menu items
        BaseLayoutView layout = editorView.documentView;
        // Start and end selection entries are mutually exclusive; only the one for the next step
        // is shown.
        boolean selActive = layout.isSelectModeOn();
        menu.findItem(IdRes.start_select).setVisible(!selActive);
        menu.findItem(IdRes.end_select).setVisible(selActive);

        // disable/enable go to bookmark
        boolean anyBM = unprotected && layout.hasBookmarks();

        // undo/redo state
        menu.findItem(IdRes.wordeditor_undo).setEnabled(
            editable && dm.canUndo()
        );
        menu.findItem(IdRes.wordeditor_redo).setEnabled(
            editable && dm.canRedo()
        );
        // The action-bar undo and redo copies exist only when the full item set is updated.
        if (allItems)
        {
            menu.findItem(IdRes.wordeditor_undo_action).setEnabled(
                editable && dm.canUndo()
            );
            menu.findItem(IdRes.wordeditor_redo_action).setEnabled(
                editable && dm.canRedo()
            );
        }

        // save state
        boolean saveEnabled = editor.isSaveEnabled();
        menu.findItem(IdRes.wordeditor_save).setEnabled(saveEnabled);

        if (allItems)
        {
            menu.findItem(IdRes.wordeditor_save_action).setEnabled(saveEnabled);
        }

        // save as and export are enabled if doc is unprotected and has content
        boolean saveAsDisabled = editor.isSaveAsDisabled();
        // Save-as and export need lock bit 2 clear, no editor veto and a non-empty document; the
        // print entries and word count skip the veto check.
        menu.findItem(IdRes.wordeditor_save_as).setEnabled(unprotected && !saveAsDisabled && dm.hasContent());
        menu.findItem(IdRes.wordeditor_exporttopdf).setEnabled(unprotected && !saveAsDisabled && dm.hasContent());
        menu.findItem(IdRes.wordeditor_print_as_pdf).setEnabled(unprotected && dm.hasContent());
        menu.findItem(IdRes.wordeditor_print_as_pdf_viewer).setEnabled(unprotected && dm.hasContent());
        menu.findItem(IdRes.wordeditor_word_count).setEnabled(unprotected && dm.hasContent());

        // go to bookmark
        menu.findItem(IdRes.go_to_bookmark).setEnabled(anyBM && dm.hasContent());
        menu.findItem(IdRes.wordeditor_delete_bookmark).setEnabled(anyBM && dm.hasContent());

        // end of text is enabled if doc is unprotected and has content
        menu.findItem(IdRes.go_to_bottom).setEnabled(unprotected && dm.hasContent());

        // zoom items are only visible in page mode
        boolean pageView = editorView.isPageViewActive();
        menu.findItem(IdRes.switch_to_page_view).setVisible(!pageView);
        menu.findItem(IdRes.switch_to_web_view).setVisible(pageView);
        menu.findItem(IdRes.wordeditor_zoom_fit_page).setVisible(pageView);
        menu.findItem(IdRes.wordeditor_zoom_fit_width).setVisible(pageView);

        // fullscreen mode
        boolean fullscreen = editor.isFullscreen();
        menu.findItem(IdRes.wordeditor_fullscreen).setVisible(!fullscreen);
        menu.findItem(IdRes.wordeditor_normal_screen).setVisible(fullscreen);

        // the editor may lock the fullscreen toggles
        boolean enableZoom = !editor.isFullscreenLocked();
        menu.findItem(IdRes.wordeditor_fullscreen).setEnabled(enableZoom);
        menu.findItem(IdRes.wordeditor_normal_screen).setEnabled(enableZoom);

        // subclass specific items
        updateMenuItems(menu);

        // Viewer mode offers an edit entry when the editor can edit, hides the file menu, and
        // shows the viewer print entry only when printing is supported. Otherwise the viewer
        // entries are hidden and the regular print entry hides without print support.
        if (AdSettings.isViewerMode())
        {
            menu.findItem(IdRes.wordeditor_viewer_edit).setVisible(
                editor.canEdit()
            );

            menu.findItem(IdRes.wordeditor_file).setVisible(false);

            if (PrintJobs.isPrintSupported(editor.getActivity()))
            {
                menu.findItem(IdRes.wordeditor_print_as_pdf_viewer).setVisible(true);
            }
        }
        else
        {
            menu.findItem(IdRes.wordeditor_print_as_pdf_viewer).setVisible(false);
            menu.findItem(IdRes.wordeditor_viewer_edit).setVisible(false);
            if (!PrintJobs.isPrintSupported(editor.getActivity()))
                menu.findItem(IdRes.wordeditor_print_as_pdf).setVisible(false);
        }

        // disable the items that are no longer available
        if (ms.cachedLocked != editable && !editable)
            MenuHelper.setItemsEnabled(menu, editMenuIds, false);

        // Placed after updateMenuItems so a subclass cannot re-enable view items while bit 2 is
        // set.
        if (ms.cachedProtected != unprotected && !unprotected)
            MenuHelper.setItemsEnabled(menu, viewMenuIds, false);

        // With edit mode off and the editor asking to hide the menu, every item is hidden last,
        // overriding all choices above.
        boolean hideAllItems = !editMode && editor.isMenuHiddenInViewMode();

        if (hideAllItems)
        {
            // hide all menu items
            int itemCount = menu.size();

            for (int i = 0; i < itemCount; i++)
                menu.getItem(i).setVisible(false);
        }

        // Recording the applied values makes the next call act only on differences.
        ms.cachedLocked = editable;
        ms.cachedProtected = unprotected;
        ms.cachedEditMode = editMode;
    }

    /**
     * A missing item is skipped, so menus lacking some ids can share this code.
     */
    public static void setMenuItemEnabled(Menu menu, int resId, boolean enabled)
    {
        MenuItem mi = menu.findItem(resId);
        if (mi != null)
            mi.setEnabled(enabled);
    }

    /**
     * A missing item is skipped. For an item with a submenu, each child gets the same visibility
     * and is also enabled only when visible.
     */
    public static void setMenuItemVisible(Menu menu, int resId, boolean visible)
    {
        MenuItem mi = menu.findItem(resId);
        if (mi != null)
        {
            mi.setVisible(visible);

            if (mi.hasSubMenu())
            {
                SubMenu submenu = mi.getSubMenu();
                int itemCount = submenu.size();

                for (int i = 0; i < itemCount; i++)
                {
                    MenuItem item = submenu.getItem(i);
                    item.setVisible(visible);
                    item.setEnabled(visible);
                }
            }
        }
    }

    /**
     * No-op hooks here; subclasses may override them.
     */
    public void disable()
    {
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * Runs only when a document exists with lock bit 2 clear; otherwise it reports the event as
     * handled without doing anything. Within that, a pinch in modes 0, 1 or 5 wins, then leftover
     * events of a finished pinch are swallowed, and only then does the subclass gesture handler
     * see the event. On a down it declines, this class arms the long-press timer.
     */
    public final boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;

        // events are only processed if the document is not protected
        DocumentModel dm = editor.documentModel;
        boolean unprotected = dm != null && (dm.getLockFlags() & 2) == 0;

        if (unprotected)
        {
            // Each new finger down re-enables processing after a long press that showed the popup.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                longPressFired = false;

            // touch events are blocked because the long press action fired
            if (!longPressFired)
            {
                // process scale gestures
                if ((touchMode == 0 ||
                    touchMode == 1 ||
                    touchMode == 5) && scaleGesture != null &&
                    scaleGesture.onTouchEvent(event))
                {
                    // A pinch cancels any pending long press and blocks normal handling until the
                    // gesture's up or cancel.
                    pendingTouchCancel = true;
                    if (longPressTask != null)
                    {
                        longPressTask.cancel();
                        longPressTask = null;
                    }
                }
                else if (pendingTouchCancel)
                {
                    // ignore all touch events until the gesture ends
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                        pendingTouchCancel = false;
                }
                else
                {
                    // The subclass handles the event first; its result is returned to the caller.
                    handled = handleTouchGesture(event);

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (!handled)
                        {
                            BaseLayoutView docView = editorView.documentView;

                            // kill existing long click task if any
                            if (longPressTask != null)
                                longPressTask.cancel();

                            // create a long click task
                            downX = (int)event.getX();
                            downY = (int)event.getY();

                            // Touch on the cursor: edit mode arms the selection drag, view mode
                            // arms nothing. Touch elsewhere: edit mode arms the popup, view mode
                            // arms word selection.
                            if (editorView.hasCursorAt((int)event.getX(), (int)event.getY()))
                            {
                                if (isInEditMode())
                                    longPressTask = new ActionTimerTask(selectionLongPressAction);
                                else
                                    longPressTask = null;
                            }
                            else
                            {
                                if (isInEditMode())
                                    longPressTask = new ActionTimerTask(insertionLongPressAction);
                                else
                                    longPressTask = new ActionTimerTask(cursorLongPressAction);
                            }

                            // The task runs on the document view's timer after the system
                            // long-press timeout unless a move, up or pinch cancels it first.
                            if (longPressTask != null)
                            {
                                // schedule a long click task
                                docView.getTimer().schedule(
                                    longPressTask, ViewConfiguration.getLongPressTimeout()
                                );
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        // check if the max finger movement has been exceeded
                        if (longPressTask != null)
                        {
                            // Distance is measured as |dx| + |dy|. Down at (100, 100) and move to
                            // (105, 112) gives 17, which cancels the task with the default slop of
                            // 16.
                            int length = (int)(Math.abs(event.getX() - downX) +
                                Math.abs(event.getY() - downY));

                            if (length > touchSlop)
                            {
                                longPressTask.cancel();
                                longPressTask = null;
                            }
                        }
                    }
                    else
                    {
                        // disable the long press task
                        if (longPressTask != null)
                        {
                            // Up, cancel and any other action end the chance of a long press.
                            longPressTask.cancel();
                            longPressTask = null;
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Called during a pinch. It scrolls by the focus movement and zooms around the new focus, and
     * it reports a graphic edit state change only while the zoom is within the view's limits.
     */
    public void onScale(ListenerHolder detector)
    {
        WordEditorView wev = editorView;
        BaseLayoutView viewCore = wev.documentView;

        // Adding 0.5 rounds for positive steps. A focus moving from 200 to 190.3 gives 9.7 + 0.5,
        // so scrollBy(10, ...) moves the content with the fingers.
        int incrX = (int)(lastFocusX - detector.getFocusX() + .5);
        int incrY = (int)(lastFocusY - detector.getFocusY() + .5);

        viewCore.scrollBy(incrX, incrY);

        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();

        float newZoom;
        // The detector's scale is cumulative for the gesture, so it multiplies the zoom captured
        // at the start rather than the current one.
        newZoom = zoomStart * detector.getScale();

        viewCore.zoomAt(newZoom, lastFocusX, lastFocusY);

        wev.showZoomToast();

        if (newZoom >= viewCore.getMinZoom() && newZoom <= viewCore.getMaxZoom())
        {
            wev.onGraphicEditStateChanged(true, false);
        }
    }

    /**
     * Two-finger drag without scaling; it scrolls the editor view by the focus movement, rounded
     * as in onScale.
     */
    public void onDrag(ListenerHolder detector)
    {
        WordEditorView wev = editorView;

        int dx = (int)(lastFocusX - detector.getFocusX() + .5);
        int dy = (int)(lastFocusY - detector.getFocusY() + .5);

        wev.scrollBy(dx, dy);

        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
    }

    /**
     * Commits the final zoom through setZoom and restores the selection pointers hidden in
     * onScaleStart.
     */
    public void onScaleEnd(ListenerHolder detector)
    {
        WordEditorView wev = editorView;
        BaseLayoutView viewCore = wev.documentView;
        float newZoom = zoomStart * detector.getScale();
        viewCore.setScaling(false);
        wev.setSelectionPointersVisible(true);
        viewCore.setZoom(newZoom);
    }

    /**
     * Must run before onScale and onDrag, because it records zoomStart and the starting focus that
     * those callbacks subtract from.
     */
    public void onScaleStart(ListenerHolder detector)
    {
        WordEditorView wev = editorView;
        BaseLayoutView viewCore = wev.documentView;
        viewCore.setScaling(true);
        wev.setSelectionPointersVisible(false);
        zoomStart = viewCore.getZoomScale();
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        wev.refreshPointers();
    }

    public boolean isInEditMode()
    {
        return editMode;
    }

    /**
     * Cancels any pending long press and drops the editor, view and dialog references. Most
     * methods dereference these afterwards; ScrollAnimator checks for a null view and stops.
     */
    public void destroy()
    {
        insertionLongPressAction = null;
        if (longPressTask != null)
            longPressTask.cancel();
        longPressTask = null;
        editorView = null;
        dialog = null;
        editor = null;
    }

    /**
     * The input method entry is shown only in edit mode; the rest comes from the menu resource.
     */
    public void createContextMenu(ContextMenu menu)
    {
        editor.getActivity().getMenuInflater().inflate(
            AppResources.MenuIds.wordeditor_context_menu, menu
        );

        menu.setHeaderTitle(AppResources.StringIds.wordeditor_context_menu_title);

        MenuItem im = menu.findItem(IdRes.input_method);
        im.setVisible(editMode);
    }

    /**
     * Scales the thresholds from a 72-dpi base. At 160 dpi, dragThreshold = (int)(20*160/72) = 44
     * and touchSlop = (int)(8*160/72) = 17; at 320 dpi they are 88 and 35.
     */
    protected void applyDensity(float density)
    {
        dragThreshold = (int)(20.0f * density / 72.0);
        touchSlop = (int)(8.0f * density / 72.0);
    }

    public void onActivate()
    {
    }

    public void onDeactivate()
    {
    }

    /**
     * Dispatches a menu, toolbar or popup command by id and logs it with the given source. checked
     * is the item's state before the click, so toggles apply the opposite. It returns true for
     * most handled ids; the font bar and format painter return false, and spellcheck and print
     * fall through to the final false.
     */
    public boolean onMenuAction(int itemId, boolean checked, String src)
    {
        DocumentModel dm = editor.documentModel;

        if (itemId == IdRes.toggle_keyboard)
        {
            Analytics.logEvent("Word", src, "toggle_keyboard");
            editorView.toggleSoftKeyboard();
            return true;
        }
        else if (itemId == IdRes.start_select)
        {
            Analytics.logEvent("Word", src, "start_select");
            editorView.documentView.startSelection();
            return true;
        }
        else if (itemId == IdRes.end_select)
        {
            Analytics.logEvent("Word", src, "end_select");
            editorView.documentView.endSelection();
            return true;
        }
        else if (itemId == IdRes.input_method)
        {
            Analytics.logEvent("Word", src, "input_method");
            InputMethodManager imm = (InputMethodManager)editor.getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            return true;
        }
        else if (itemId == IdRes.t_font)
        {
            Analytics.logEvent("Word", src, "font_bar");
            if (checked)
                editor.hideFontBar();
            else
                editor.showFontBar();
            return false;
        }
        else if (itemId == IdRes.t_format_painter)
        {
            Analytics.logEvent("Word", src, "format_painter");
            // The format painter only records a source position if the tool activates. Otherwise
            // the toolbar is refreshed so the button shows its real state.
            if (editor.activateTool(3, false))
            {
                // A checked painter is turned off. Otherwise the source is the lower end of a
                // non-empty selection, or the cursor position.
                if (checked)
                    formatPainterPos = -1;
                else if (!editorView.documentView.getSelection().isEmpty())
                    formatPainterPos = editorView.documentView.getSelection().getMinOffset();
                else
                    formatPainterPos = editorView.documentView.getCursorTextPos();
            }
            else
                editor.updateToolbar();
            return false;
        }
        else if (itemId == IdRes.t_bold)
        {
            Analytics.logEvent("Word", src, "bold");
            setBold(!checked);
            return true;
        }
        else if (itemId == IdRes.t_italic)
        {
            Analytics.logEvent("Word", src, "italic");
            setItalic(!checked);
            return true;
        }
        else if (itemId == IdRes.t_underline)
        {
            Analytics.logEvent("Word", src, "underline");
            setUnderline(!checked);
            return true;
        }
        else if (itemId == IdRes.wordeditor_cut)
        {
            Analytics.logEvent("Word", src, "cut");
            cut();
            return true;
        }
        else if (itemId == IdRes.wordeditor_copy)
        {
            Analytics.logEvent("Word", src, "copy");
            copy();
            return true;
        }
        else if (itemId == IdRes.wordeditor_paste)
        {
            Analytics.logEvent("Word", src, "paste");
            paste();
            return true;
        }
        else if (itemId == IdRes.wordeditor_undo_action ||
            itemId == IdRes.wordeditor_undo)
        {
            Analytics.logEvent("Word", src, "undo");
            undo();

            return true;
        }
        else if (itemId == IdRes.wordeditor_redo_action ||
            itemId == IdRes.wordeditor_redo)
        {
            Analytics.logEvent("Word", src, "redo");
            redo();
            return true;
        }
        else if (itemId == IdRes.insert_comment)
        {
            Analytics.logEvent("Word", src, "insert_comment");

            // insertComment adds the comment to the model, and the new one is assumed to be the
            // last range in the comments navigator.
            editorView.documentView.insertComment();

            DocumentRangeNavigator nav = dm.getComments();
            CommentEditDialog dialog = new CommentEditDialog(editor, nav.getRange(nav.getCount() - 1));
            dialog.show();
            return true;
        }
        else if (itemId == IdRes.insert_footnote)
        {
            Analytics.logEvent("Word", src, "insert_footnote");

            // the source position of the note
            final int pos = editorView.documentView.insertFootnote();
            DocumentRangeNavigator nav = dm.getFootnotes();
            // The note reference occupies one character at pos, and its range is registered so the
            // dialog can edit the new note.
            nav.add(new LayoutResult(pos, 1));
            CommentEditDialog dialog = new CommentEditDialog(editor, nav.getRange(nav.getCount() - 1));

            // When the editor closes, that one character is invalidated so the reference lays out
            // again with the note's content.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dlgInt)
                {
                    editorView.documentView.getLayouter().invalidateRange(pos, 1);
                }
            });

            dialog.show();
            return true;
        }
        else if (itemId == IdRes.insert_endnote)
        {
            Analytics.logEvent("Word", src, "insert_endnote");

            // the source position of the note
            final int pos = editorView.documentView.insertEndnote();
            DocumentRangeNavigator nav = dm.getEndnotes();
            nav.add(new LayoutResult(pos, 1));
            CommentEditDialog dialog = new CommentEditDialog(editor, nav.getRange(nav.getCount() - 1));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dlgInt)
                {
                    editorView.documentView.getLayouter().invalidateRange(pos, 1);
                }
            });

            dialog.show();
            return true;
        }
        else if (itemId == IdRes.t_align_left)
        {
            Analytics.logEvent("Word", src, "align_left");
            if (!checked)
            {
                // For right-to-left paragraphs the value is swapped, so align left and align right
                // each use the other's value; the value goes in property 208.
                int alignValue = 0;

                if (editorView.documentView.getCurrentParagraph().isRightToLeft())
                    alignValue = 2;

                SingleElementProperties p = new SingleElementProperties(
                    208,
                    IntProperty.create(alignValue)
                );

                editorView.documentView.applyParagraphProperties(p);
            }

            editor.updateToolbar();

            return true;
        }
        else if (itemId == IdRes.t_align_center)
        {
            Analytics.logEvent("Word", src, "align_center");
            if (!checked)
            {
                SingleElementProperties p = new SingleElementProperties(
                    208,
                    IntProperty.create(1)
                );
                editorView.documentView.applyParagraphProperties(p);
            }

            editor.updateToolbar();

            return true;
        }
        else if (itemId == IdRes.t_align_right)
        {
            Analytics.logEvent("Word", src, "align_right");
            if (!checked)
            {
                int alignValue = 2;

                if (editorView.documentView.getCurrentParagraph().isRightToLeft())
                    alignValue = 0;

                SingleElementProperties p = new SingleElementProperties(
                    208,
                    IntProperty.create(alignValue)
                );

                editorView.documentView.applyParagraphProperties(p);
            }

            editor.updateToolbar();

            return true;
        }
        else if (itemId == IdRes.t_numbering)
        {
            Analytics.logEvent("Word", src, "numbering");
            // A checked list button removes the list, otherwise it applies list format 0 for
            // numbering or 1 for bullets.
            if (checked)
                editorView.removeList();
            else
                editorView.applyListFormat(0);
            editor.updateToolbar();
            return true;
        }
        else if (itemId == IdRes.t_bullets)
        {
            Analytics.logEvent("Word", src, "bullets");
            if (checked)
                editorView.removeList();
            else
                editorView.applyListFormat(1);
            editor.updateToolbar();
            return true;
        }
        else if (itemId == IdRes.t_increase_indent)
        {
            Analytics.logEvent("Word", src, "increase_indent");
            editorView.changeIndent(1);
            editor.updateToolbar();
            return true;
        }
        else if (itemId == IdRes.t_decrease_indent)
        {
            Analytics.logEvent("Word", src, "decrease_indent");
            editorView.changeIndent(-1);
            editor.updateToolbar();
            return true;
        }
        else if (itemId == IdRes.switch_to_page_view)
        {
            // prepareViewSwitch runs before either switch so the editor can get ready for the view
            // change.
            Analytics.logEvent("Word", src, "page_view");
            editor.prepareViewSwitch();
            editorView.switchToPageView();
            return true;
        }
        else if (itemId == IdRes.switch_to_web_view)
        {
            Analytics.logEvent("Word", src, "web_view");
            editor.prepareViewSwitch();
            editorView.switchToDocumentView();
            return true;
        }
        else if (itemId == IdRes.t_spellcheck_fix)
        {
            Analytics.logEvent("Word", src, "spell");
            editor.showSpellcheck();
        }
        else if (itemId == IdRes.t_print)
        {
            Analytics.logEvent("Word", src, "print");
            editor.print();
        }

        return false;
    }

    /**
     * Only when lock bit 1 is clear and a redo is available. Pending input is reset first, the
     * history dialog for the redo target is shown, then the model redoes and the editor is told
     * the document changed.
     */
    protected void redo()
    {
        DocumentModel dm = editor.documentModel;
        if (dm != null && ((dm.getLockFlags() & 1) == 0))
        {
            if (dm.canRedo())
            {
                editorView.resetInputAndRequest();
                WordEditor ed = editor;
                redoState();
                ed.documentModel.redo();
                ed.onDocumentChanged();
            }
        }
    }

    /**
     * Mirrors redo with the undo target; the dialog is shown before the model's undo runs.
     */
    protected void undo()
    {
        DocumentModel dm = editor.documentModel;
        if (dm != null && ((dm.getLockFlags() & 1) == 0))
        {
            if (dm.canUndo())
            {
                editorView.resetInputAndRequest();
                WordEditor ed = editor;
                undoState();
                ed.documentModel.undo();
                ed.onDocumentChanged();
            }
        }
    }

    /**
     * Applies the underline type (1 on, 0 off) to the current span or selection, then refreshes
     * the toolbar's toggle state.
     */
    protected void setUnderline(boolean apply)
    {
        SingleElementProperties p = new SingleElementProperties(
            SpanProperties.underlineType, IntProperty.create(apply ? 1 : 0)
        );

        editorView.documentView.applySpanProperties(p, true);
        editor.updateToolbar();
    }

    /**
     * Bold and italic use boolean properties, unlike underline's integer type.
     */
    protected void setBold(boolean apply)
    {
        SingleElementProperties p = new SingleElementProperties(
            SpanProperties.bold, BooleanProperty.valueOf(apply)
        );
        editorView.documentView.applySpanProperties(p, true);
        editor.updateToolbar();
    }

    protected void setItalic(boolean apply)
    {
        SingleElementProperties p = new SingleElementProperties(
            SpanProperties.italic, BooleanProperty.valueOf(apply)
        );

        editorView.documentView.applySpanProperties(p, true);
        editor.updateToolbar();
    }

    /**
     * Opens the history dialog for the document part the next undo will affect.
     */
    private void undoState()
    {
        showHistoryDialog(editor.documentModel.getUndoTarget());
    }

    private void redoState()
    {
        showHistoryDialog(editor.documentModel.getRedoTarget());
    }

    /**
     * Shows an edit dialog for a document part other than the one currently displayed; nothing
     * happens for null or for the displayed document.
     */
    private void showHistoryDialog(DocumentModelCore core)
    {
        if (core == null || core == editorView.documentView.getDocument())
            return;

        final WordEditor ed = editor;

        // Any dialog held by this object is dismissed so two dialogs are not stacked.
        if (dialog != null)
            dialog.dismiss();

        BaseLayoutView dv = ed.getEditorView().documentView;

        if (core == dv.getDocument())
            return;

        // The dialog takes a list of parts, and here it gets exactly one.
        ArrayList<DocumentModelCore> items = new ArrayList<DocumentModelCore>();
        items.add(core);

        CommentEditDialog dialog = new CommentEditDialog(ed, items);
        dialog.show();

        // On dismiss the layout cache is cleared and the view redrawn so edits made in the dialog
        // appear.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dlgInt)
            {
                ed.getEditorView().documentView.clearCache();
                ed.getEditorView().documentView.refresh();
            }
        });
    }

    protected void cut()
    {
        copyOrCut(true);
    }

    protected void copy()
    {
        copyOrCut(false);
    }

    /**
     * Works only when a document exists with lock bit 2 clear. It copies either the text selection
     * or one selected object (pos != -1, length 1), and with doCut it also deletes the source
     * after copying.
     */
    protected void copyOrCut(final boolean doCut)
    {
        DocumentModel dm = editor.documentModel;
        if (dm != null && ((dm.getLockFlags() & 2) == 0))
        {
            BoxSelection selection = editorView.documentView.getSelection();
            final int pos = editorView.documentView.getSelectedObjectPos();
            final boolean selected = selection != null && !selection.isEmpty();

            if (selected || pos != -1)
            {
                // The assertion requires exactly one of the two sources.
                assert (pos != -1) ^ (selected);

                final int start;
                final int end;

                if (selected)
                {
                    assert (editorView.documentView.isSelectionActive());

                    start = editorView.documentView.getSelectionStart();
                    end = editorView.documentView.getSelectionEnd();
                }
                else if (pos != -1)
                {
                    // A selected object occupies one character, so pos 42 copies the range 42 to
                    // 43.
                    start = pos;
                    end = pos + 1;
                }
                else
                    return;

                // The clipboard is opened on the calling thread and closed by the worker. If the
                // thread cannot start, the catch below closes it and hides the busy indicator
                // instead.
                editor.showBusy();
                final WordClipboard clipboard = new WordClipboard(editor.getActivity());

                try
                {
                    clipboard.open();
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                editorView.copyToClipboard(clipboard, start, end);

                                if (doCut)
                                {
                                    editorView.resetInputAndRequest();

                                    // Deletion uses the same range that was copied: start and end
                                    // - start for text, or one character at pos for an object.
                                    if (pos == -1)
                                        editorView.documentView.deleteRange(start, end - start);
                                    else
                                        editorView.documentView.deleteRange(pos, 1);
                                }
                            }
                            catch (Throwable e)
                            {
                                ExceptionReporter.report(editor.getActivity(), e);
                            }
                            finally
                            {
                                // The finally block releases the clipboard and busy state whether
                                // copying succeeded or threw.
                                clipboard.close();
                                editor.hideBusy();
                            }
                        }
                    }.
                        start();
                }
                catch (Throwable t)
                {
                    ExceptionReporter.report(editor.getActivity(), t);
                    clipboard.close();
                    editor.hideBusy();
                }
            }
        }
    }

    /**
     * Requires lock bit 1 clear, unlike copy, which checks bit 2. The clipboard is closed on every
     * path: without text, on an IOException from open or hasText, when the thread fails to start,
     * and at the worker's end.
     */
    protected void paste()
    {
        DocumentModel dm = editor.documentModel;
        if (dm != null && ((dm.getLockFlags() & 1) == 0))
        {
            // Pending input is reset before anything is inserted.
            editorView.resetInputAndRequest();
            final WordClipboard clipboard = new WordClipboard(editor.getActivity());
            try
            {
                clipboard.open();
                if (clipboard.hasText())
                {
                    editor.showBusy();
                    try
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Plain text is inserted as text. Otherwise the rich document
                                    // is used when it is valid, and an invalid one is released
                                    // before falling back to the text form.
                                    if (clipboard.isPlainText())
                                    {
                                        editorView.insertText(clipboard.getText());
                                    }
                                    else
                                    {
                                        // A null or invalid document drops to the text branch
                                        // below.
                                        WordDocument doc = clipboard.getDocument();
                                        if (doc != null && doc.isValid())
                                        {
                                            editorView.insertContent(doc);
                                        }
                                        else
                                        {
                                            if (doc != null)
                                            {
                                                try
                                                {
                                                    doc.release(0);
                                                }
                                                catch (IOException e)
                                                {
                                                    if (DebugFlags.DEBUG)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            editorView.insertText(clipboard.getText());
                                        }
                                    }
                                }
                                catch (Throwable e)
                                {
                                    ExceptionReporter.report(editor.getActivity(), e);
                                }
                                finally
                                {
                                    clipboard.close();
                                    editor.hideBusy();
                                }
                            }
                        }.
                            start();
                    }
                    catch (Throwable t)
                    {
                        clipboard.close();
                        editor.hideBusy();
                        ExceptionReporter.report(editor.getActivity(), t);
                    }
                }
                else
                    clipboard.close();
            }
            catch (IOException e)
            {
                clipboard.close();
                if (DebugFlags.DEBUG)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // moves the selected content to the drop position in a worker thread
    public void dragSelection()
    {
        // Only with a non-empty selection and lock bit 2 clear. It copies the selection into a
        // temporary document and inserts it at the drop position.
        DocumentModel dm = editor.documentModel;
        if (dm != null && ((dm.getLockFlags() & 2) == 0))
        {
            // Text position under the drop point, used to decide whether the drop lands inside the
            // selection.
            int pos = editorView.documentView.getDropPosition()._textPos;
            BoxSelection selection = editorView.documentView.getSelection();
            boolean selected = selection != null && !selection.isEmpty();

            if (selected)
            {
                assert (editorView.documentView.isSelectionActive());

                final int start = editorView.documentView.getSelectionStart();
                final int end = editorView.documentView.getSelectionEnd();

                // The range check includes both ends. For a selection from 10 to 20, drops at 10,
                // 15 or 20 just cancel, while a drop at 25 moves the text.
                if (start <= pos && pos <= end)
                {
                    // dropped inside the selection
                    editorView.documentView.clearSelection();
                    editorView.cancelDrag();
                    editorView.refreshSelection(true);
                }
                else
                {
                    editor.showBusy();
                    final TempFileSession tempSession;
                    // The temporary directory is selDragTmp under the model's temp folder; when
                    // mkdir fails, suffixes 0, 1, 2 are tried in turn.
                    String dir = editorView.documentView.getModel().getTempFiles().getDirectory().getPath() + "/selDragTmp";
                    File dirFile = new File(dir);
                    int i = 0;
                    while (!dirFile.mkdir())
                        dirFile = new File(dir + i++);
                    // This session backs the temporary document and is removed with its directory
                    // in the worker's finally block.
                    tempSession = TempFileManager.create(dirFile.getPath());
                    final File tempDir = dirFile;

                    try
                    {
                        new Thread()
                        {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    WordDocument doc = new WordDocument(
                                        tempSession, new AssetOpener(editor.getActivity()),
                                        true, false
                                    );

                                    // The document is used only when its edit state is not 2; it
                                    // is set to 1 before the range is copied into it.
                                    if (doc.getEditState() != 2)
                                    {
                                        doc.setEditState(1);
                                        editorView.documentView.copyRange(doc, start, end);
                                        editorView.refreshPointers();
                                        // The drop position is read again here instead of using
                                        // pos from above.
                                        editorView.documentView.insertDocument(doc, editorView.documentView.getDropPosition()._textPos);
                                    }

                                    // The temporary document is released on the success path;
                                    // cleanup of session, directory and busy state happens in
                                    // finally.
                                    doc.release(0);
                                }
                                catch (Throwable t)
                                {
                                    ExceptionReporter.report(editor.getActivity(), t);
                                }
                                finally
                                {
                                    tempSession.remove();
                                    tempDir.delete();
                                    editor.hideBusy();
                                }
                            }
                        }.
                            start();
                    }
                    catch (Throwable t)
                    {
                        ExceptionReporter.report(editor.getActivity(), t);
                        editor.hideBusy();
                        // If the worker cannot start, only the directory is deleted here; the
                        // session is left as it is.
                        dirFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies the stored source format to the current target. The suppress flag is held during the
     * call so that resetFormatPainter does not clear the painter while it is being applied.
     */
    protected void applyFormatPainter()
    {
        if (formatPainterPos != -1)
        {
            suppressFormatReset = true;
            editorView.documentView.applyFormatFrom(formatPainterPos);
            suppressFormatReset = false;
        }
    }

    /**
     * Returns the trimmed text of the selection. In view mode with no selection, and also when the
     * range is collapsed, it returns the word at that point. The popup uses its length to decide
     * which lookup entries to show.
     */
    private String getSelectedText()
    {
        BaseLayoutView viewCore = editorView.documentView;

        int selStart;
        int selEnd;

        // In view mode with nothing selected, the position under the last down point is used.
        if (!isInEditMode() && viewCore.getSelection().isEmpty())
        {
            int pos = viewCore.hitTest(downX, downY)._textPos;
            selStart = selEnd = pos;
        }
        else
        {
            selStart = viewCore.getSelectionStart();
            selEnd = viewCore.getSelectionEnd();
        }

        // The whole document text is fetched because the word-boundary helpers scan it.
        int textLen = viewCore.getDocument().getTextLength();
        CharSequence text = viewCore.getDocument().getText(0, textLen);

        // select current word if nothing is selected
        if (selStart == selEnd)
        {
            // The end is searched from the new word start, so the result covers the word around
            // the original position.
            selStart = CharUtils.getWordStart(text, selStart, false);
            selEnd = CharUtils.getWordEnd(text, selStart, false);
        }

        return text.subSequence(selStart, selEnd).toString().trim();
    }

    public String getUrlAtCursor()
    {
        return getUrlAtPosition(null);
    }

    /**
     * Finds the first hyperlink field covering the cursor, in edit mode, or the last touch, in
     * view mode, and returns its URL or null. When tocFound is given it is reset and set if a
     * field checked before or at that hyperlink begins with TOC.
     */
    public String getUrlAtPosition(BooleanHolder tocFound)
    {
        BaseLayoutView mv = editorView.documentView;
        int pos;
        if (isInEditMode())
        {
            pos = mv.getCursorTextPos();
            if (pos == -1)
                return null;
        }
        else
            pos = editor.getLastTouchPosition()._textPos;

        DocumentModelCore core = mv.getDocument();
        ElementProperties hyperlink = null;
        // Fields are read under the document lock so the iterator is not changed underneath it.
        synchronized (core.getLock())
        {
            ExtendedListIterator<ElementProperties> iter = core.getFieldsAt(pos);
            if (tocFound != null)
                tocFound._value = false;
            // The loop stops at the first HYPERLINK instruction, so TOC fields after it are not
            // checked; property 700 holds the instruction text.
            while (iter.hasNext() && hyperlink == null)
            {
                ElementProperties p = iter.next();
                // field instruction
                String fieldBeg = p.getStringProperty(700, "").trim();
                if (tocFound != null && fieldBeg.startsWith("TOC"))
                    tocFound._value = true;
                if (fieldBeg.startsWith("HYPERLINK"))
                    hyperlink = p;
            }
        }

        String url = null;
        // The field is parsed outside the lock, because only the properties object is needed.
        if (hyperlink != null)
        {
            HyperlinkFieldParser hfp = new HyperlinkFieldParser();
            hfp.parse(hyperlink);
            url = hfp.getURL();
        }
        return url;
    }

    /**
     * Opens an editable dialog for a document range in edit mode, or a preview otherwise. Input is
     * re-enabled while the dialog is open and the previous disabled state is restored on dismiss.
     * A null range does nothing but still leaves input enabled.
     */
    protected void showRangeDialog(DocumentRangeEditor edit)
    {
        final boolean inputDisabled = editorView.isInputDisabled();
        editorView.setInputDisabled(false);

        if (edit != null)
        {
            ElementPreviewDialog d;

            if (editMode)
                d = new CommentEditDialog(editor, edit);
            else
                d = new ElementPreviewDialog(editor, edit);

            d.show();

            // On dismiss the layout cache is dropped, the view refreshed, and graphic editing
            // state reported before input is restored.
            d.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dlgInt)
                {
                    editor.getEditorView().documentView.clearCache();
                    editor.getEditorView().documentView.refresh();
                    editor.getEditorView().onGraphicEditStateChanged(false, true);
                    editorView.setInputDisabled(inputDisabled);
                }
            });
        }
    }

    public void onPauseEditor()
    {
    }

    public void onViewAction(ActionItem item)
    {
    }

    public void onViewState(int index, boolean activate)
    {
    }

    /**
     * Forwards to the editor; this class keeps no fullscreen state.
     */
    public void setFullscreen(boolean useFullscreen)
    {
        editor.setFullscreen(useFullscreen);
    }

    public void onResumeEditor()
    {
    }

    /**
     * Handles Ctrl shortcuts and returns true only for the keys listed. Without Ctrl pressed it
     * returns false at once so normal key handling continues.
     */
    boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        if (!VersionCompatibilityUtils.getInstance().isCtrlPressed(event))
            return false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_A:
                editorView.selectAll();
                break;
            case KeyEvent.KEYCODE_C:
                copy();
                break;
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_H:
                editor.showSearch();
                break;
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            {
                // Each step changes zoom by 0.1, for example 1.0 to 0.9; numpad multiply resets to
                // 1.0.
                float zoomScale = editorView.getZoomScale();
                editorView.setZoom(zoomScale - 0.1f);
                break;
            }
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            {
                float zoomScale = editorView.getZoomScale();
                editorView.setZoom(zoomScale + 0.1f);
                break;
            }
            case KeyEvent.KEYCODE_MOVE_HOME:
                editorView.documentView.goToTop();
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                editorView.documentView.goToBottom();
                break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                editorView.setZoom(1.0f);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Lighter refresh for the action-bar menu: only undo, redo and save action items are updated,
     * and the menu is cached for refreshMenu.
     */
    public void prepareActionMenu(Menu menu)
    {
        if (actionMode != null)
            actionMode.invalidate();

        this.menu = menu;

        DocumentModel dm = editor.documentModel;
        // With no document editable is false, so the && stops before dm is dereferenced.
        boolean editable = dm != null && (dm.getLockFlags() & 1) == 0;

        updateEnabledState(menu, IdRes.wordeditor_undo_action, editable && dm.canUndo());
        updateEnabledState(menu, IdRes.wordeditor_redo_action, editable && dm.canRedo());

        boolean saveEnabled = editor.isSaveEnabled();
        updateEnabledState(menu, IdRes.wordeditor_save_action, saveEnabled);
    }

    /**
     * Missing items are skipped, and an item is only touched when its state actually changes.
     */
    private void updateEnabledState(Menu menu, int resId, boolean enabled)
    {
        MenuItem mi = menu.findItem(resId);
        if (mi != null && mi.isEnabled() != enabled)
            mi.setEnabled(enabled);
    }

    /**
     * Subclasses may override this to return a listener that handles more items.
     */
    public PopupClickListener createPopupClickListener()
    {
        return new PopupClickListener();
    }

    /**
     * Shows each popup entry only when it applies at the last touch position or the current
     * selection.
     */
    public void updatePopupItems(PopupToolbar popup)
    {
        // Computed once and reused by the three lookup checks.
        int selLength = getSelectedText().length();

        String url = getUrlAtCursor();
        int nType = editorView.documentView.getNoteType(
            editor.getLastTouchPosition()
        );

        if (url != null)
            popup.setItemVisibility(IdRes.popup_open_link, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_open_link, View.GONE);

        if (editorView.documentView.hasCommentAt(
            editor.getLastTouchPosition()
        ))
        {
            popup.setItemVisibility(IdRes.popup_view_comments, View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(IdRes.popup_view_comments, View.GONE);
        }

        // note type 1 is a footnote, 2 an endnote
        if (nType == 1)
            popup.setItemVisibility(IdRes.popup_view_footnote, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_view_footnote, View.GONE);

        if (nType == 2)
            popup.setItemVisibility(IdRes.popup_view_endnote, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_view_endnote, View.GONE);

        // Lookups need a selected length from 1 to 149; a 150-character selection hides them.
        if (AdSettings.isDictionaryLookupEnabled() && selLength > 0 && selLength < 150)
            popup.setItemVisibility(IdRes.popup_lookup_word, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_lookup_word, View.GONE);

        if (AdSettings.isWebLookupEnabled() && selLength > 0 && selLength < 150)
            popup.setItemVisibility(IdRes.popup_lookup_web, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_lookup_web, View.GONE);

        if (EvernoteUtils.isAvailable(editor.getActivity()) && selLength > 0 && selLength < 150)
            popup.setItemVisibility(IdRes.popup_lookup_evernote, View.VISIBLE);
        else
            popup.setItemVisibility(IdRes.popup_lookup_evernote, View.GONE);
    }

    public void addPopupItems(PopupToolbar popup)
    {
        popup.setOnItemClickListener(createPopupClickListener());
    }

    public void onScrollChanged(int scrollX, int scrollY)
    {
    }

    public void onLayoutChanged()
    {
    }

    public void onEditDone()
    {
    }

    /**
     * Turns the format painter off and refreshes the toolbar on the UI thread. It does nothing
     * when the painter is already off or is being applied through applyFormatPainter.
     */
    public void resetFormatPainter()
    {
        if (suppressFormatReset || formatPainterPos == -1)
            return;

        formatPainterPos = -1;

        editorView.runOnUiThread(new Runnable()
        {
            public void run()
            {
                editor.getToolbar().update();
            }
        });
    }

    public WordEditor getEditor()
    {
        return editor;
    }

    /**
     * Places the cursor at the view point and selects the word around it. It returns without
     * selecting on an empty document or a negative cursor position.
     */
    protected void selectWordAt(int dx, int dy)
    {
        WordEditorView editorView = this.editorView;
        BaseLayoutView viewCore = editorView.documentView;
        editorView.placeCursorAt(dx, dy);

        int textLen = viewCore.getDocument().getTextLength();

        if (textLen == 0)
            return;

        CharSequence textWithMarks = viewCore.getDocument().getText(0, textLen);
        int pos = viewCore.getCursorTextPos();

        // A cursor at or past the end is moved to the last character, so with 50 characters
        // position 50 becomes 49.
        if (pos >= textLen)
            pos = textLen - 1;
        else if (pos < 0)
            return;

        int wordStart = CharUtils.wordStartBefore(textWithMarks, pos);
        int wordEnd = CharUtils.wordEndAfter(textWithMarks, pos);

        // When the boundaries meet, for example on whitespace, only the cursor placement remains.
        if (wordStart < wordEnd)
        {
            viewCore.moveCursorTo(wordStart);
            viewCore.extendSelectionTo(wordEnd);
        }
    }

    /**
     * Starts dragging a selection pointer or the cursor pointer when the touch hits one and
     * returns true. Otherwise it returns false so the caller can treat the touch another way.
     * Selection pointers are checked only while visible, and the cursor pointer only when they are
     * not.
     */
    protected boolean handleSelPointerDown(int x, int y)
    {
        WordEditorView view = this.editorView;
        BaseLayoutView dv = view.documentView;

        // Hot-spot offsets are added to the touch before hit-testing each pointer.
        if (view.selPointersVisible)
        {
            if (view.isOverSelPointer(view.startSelPointer,
                view.getStartSelPointerHotSpotX() + x, view.getStartSelPointerHotSpotY() + y))
            {
                int px = view.getPointerX(view.startSelPointer);
                int py = view.toViewY(view.startSelPointer.y);
                // The opposite pointer's text position becomes the fixed anchor while this one
                // moves.
                int anchor = view.endSelPointer.textPos;

                // dragging the selection start pointer
                touchMode = 3;
                // Storing the finger's offset keeps the pointer at the same spot relative to the
                // finger during the drag.
                dragOffsetX = x - px;
                dragOffsetY = y - py;
                dv.setSelectionAnchor(anchor);
                dv.moveDragPoint(px, py);
                int pointerHeight = view.getSelPointerHeight();
                dv.setDragOffsets(pointerHeight, pointerHeight);
                view.setStartSelPointerPressed(true);
                return true;
            }

            if (view.isOverSelPointer(view.endSelPointer,
                view.getEndSelPointerHotSpotX() + x, view.getEndSelPointerHotSpotY() + y))
            {
                int anchor = view.startSelPointer.textPos;
                int px = view.getPointerX(view.endSelPointer);
                int py = view.toViewY(view.endSelPointer.y);

                // dragging the selection end pointer
                touchMode = 4;
                dragOffsetX = x - px;
                dragOffsetY = y - py;
                dv.setSelectionAnchor(anchor);
                dv.moveDragPoint(px, py);
                int pointerHeight = view.getSelPointerHeight();
                dv.setDragOffsets(pointerHeight, pointerHeight);
                view.setEndSelPointerPressed(true);
                return true;
            }
        }
        else if (view.cursorPointerVisible && view.isOverCursorPointer(view.cursorPointer,
            view.getCursorPointerHotSpotX() + x, view.getCursorPointerHotSpotY() + y))
        {
            // The cursor drag offsets the drag point only vertically by the pointer height, while
            // selection pointers use their height on both axes.
            int px = view.getPointerX(view.cursorPointer);
            int py = view.toViewY(view.cursorPointer.y);

            // dragging the cursor pointer
            touchMode = 6;
            dragOffsetX = x - px;
            dragOffsetY = y - py;
            dv.setDragOffsets(0, view.getCursorPointerHeight());
            view.setCursorPointerPressed(true);
            return true;
        }

        return false;
    }

    /**
     * Moves the drag point for modes 3 and 4, removing the stored offset, and for mode 2 using the
     * raw touch. In pointer modes it also moves the pointer graphic itself.
     */
    protected void handleSelPointerMove(int x, int y)
    {
        WordEditorView view = this.editorView;
        BaseLayoutView dv = view.documentView;

        int px;
        int py;
        BoxSelection.SelectionPointer pointer;

        if (touchMode == 3)
        {
            px = x - dragOffsetX;
            py = y - dragOffsetY;
            pointer = view.startSelPointer;
        }
        else if (touchMode == 4)
        {
            px = x - dragOffsetX;
            py = y - dragOffsetY;
            pointer = view.endSelPointer;
        }
        else
        {
            assert touchMode == 2;
            px = x;
            pointer = null;
            py = y;
        }

        // keep the drag point inside the view
        int maxY = view.getHeight() - 1;
        // Only the drag point is clamped to the view's height; on an 800-pixel view y = -20
        // becomes 0. The pointer graphic below gets the unclamped position.
        if (py > maxY)
            py = maxY;
        else if (py < 0)
            py = 0;

        dv.moveDragPoint(px, py);

        if (pointer != null)
            view.moveSelPointer(pointer, x - dragOffsetX, y - dragOffsetY);
    }

    /**
     * A null event recycles and drops the tracker. A down starts a fresh tracker or clears it, and
     * moves are added. Other actions besides up return without touching it.
     */
    protected void trackVelocity(MotionEvent event)
    {
        if (event == null)
        {
            if (velocityTracker != null)
                velocityTracker.recycle();

            velocityTracker = null;
            return;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                else
                    velocityTracker.clear();

                velocityTracker.addMovement(event);
                return;
            // An up adds no movement, so the velocity still reflects the last moves.
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            default:
                return;
        }

        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Animates the selection forward to the end of the next word. If that end equals
     * getSelectionEndPos, it skips one more word so the step is visible.
     */
    protected void scrollForwardWord()
    {
        BaseLayoutView layout = editorView.documentView;
        int dmSize = layout.getDocument().getTextLength();
        CharSequence docText = layout.getDocument().getText(0, dmSize);

        int targetPos = CharUtils.wordEndAfter(docText, getSelectionStartPos());

        if (targetPos == getSelectionEndPos())
            targetPos = CharUtils.wordEndAfter(docText, targetPos);

        scrollAnimator = new ScrollAnimator(targetPos);
        scrollAnimator.scheduleNext();
    }

    /**
     * Animates backward to the start of the previous word, with the same skip as
     * scrollForwardWord. At position 0 there is nowhere to go, so the popup is shown instead.
     */
    protected void scrollBackWord()
    {
        BaseLayoutView layout = editorView.documentView;
        int dmSize = layout.getDocument().getTextLength();
        CharSequence docText = layout.getDocument().getText(0, dmSize);

        int targetPos = getSelectionStartPos();

        if (targetPos > 0)
        {
            // Searching from targetPos - 1 keeps a position already at a word start from returning
            // itself.
            targetPos = CharUtils.wordStartBefore(docText, targetPos - 1);

            if (targetPos == getSelectionEndPos() && targetPos > 0)
            {
                targetPos = CharUtils.wordStartBefore(docText, targetPos - 1);
            }

            scrollAnimator = new ScrollAnimator(targetPos);
            scrollAnimator.scheduleNext();
        }
        else
        {
            editorView.showPopup();
        }
    }

    /**
     * Position the word-scroll helpers and ScrollAnimator move from; without an active selection
     * it falls back to the cursor.
     */
    protected int getSelectionStartPos()
    {
        BaseLayoutView dv = editorView.documentView;
        return dv.isSelectionActive() ? dv.getSelection().getEndPosition()._textPos :
            dv.getCursorTextPos();
    }

    /**
     * The other end for the scroll helpers, also the cursor when nothing is selected.
     */
    protected int getSelectionEndPos()
    {
        BaseLayoutView dv = editorView.documentView;
        return dv.isSelectionActive() ? dv.getSelection().getStartPosition()._textPos :
            dv.getCursorTextPos();
    }

    /**
     * True for the modes handleSelPointerMove accepts.
     */
    protected boolean isTouchSelecting()
    {
        return (touchMode == 2 ||
            touchMode == 3 ||
            touchMode == 4);
    }

    public void onShown()
    {
    }

    public void turnOnBackscreen()
    {
        editor.turnOnBackscreen();
    }

    /**
     * Subclass hook for all gestures; returning false on a down lets this class schedule a long
     * press.
     */
    protected abstract boolean handleTouchGesture(MotionEvent event);

    public abstract void enable();

    /**
     * Called by updateMenu after the shared items are set, but before group disables and hide-all,
     * which can override it.
     */
    protected abstract void updateMenuItems(Menu menu);

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Last applied menu values; cachedLocked and cachedProtected hold editable and unprotected,
     * not their negations.
     */
    static class MenuState
    {
        Menu cachedMenu;
        boolean cachedEditMode;
        boolean cachedLocked;
        boolean cachedProtected;
    }

    /**
     * Hides the popup first, then runs the action for the clicked view's id; unknown ids do
     * nothing.
     */
    class PopupClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            editorView.hidePopup();

            int itemId = v.getId();
            if (itemId == IdRes.popup_copy)
            {
                Analytics.logEvent("Word", "popupbar", "copy");
                copy();
            }
            else if (itemId == IdRes.popup_open_link)
            {
                Analytics.logEvent("Word", "popupbar", "open_link");
                // The URL is found again at click time, as in updatePopupItems.
                editor.openLink(getUrlAtCursor());
            }
            else if (itemId == IdRes.popup_view_comments)
            {
                Analytics.logEvent("Word", "popupbar", "comment");
                editor.showComments();
            }
            else if (itemId == IdRes.popup_view_footnote)
            {
                Analytics.logEvent("Word", "popupbar", "footnote");
                editor.showNote(editor.getLastTouchPosition());
            }
            else if (itemId == IdRes.popup_view_endnote)
            {
                Analytics.logEvent("Word", "popupbar", "endnote");
                editor.showNote(editor.getLastTouchPosition());
            }
            else if (itemId == IdRes.popup_lookup_word)
            {
                Analytics.logEvent("Word", "popupbar", "lookup_word");
                editor.lookupWord(getSelectedText());
            }
            else if (itemId == IdRes.popup_lookup_web)
            {
                Analytics.logEvent("Word", "popupbar", "lookup_web");
                editor.lookupWeb(getSelectedText());
            }
            else if (itemId == IdRes.popup_lookup_evernote)
            {
                Analytics.logEvent("Word", "popupbar", "lookup_evernote");
                editor.lookupEvernote(getSelectedText());
            }
        }
    }

    /**
     * Grows the selection toward targetPos step by step, rescheduled every 40 ms on the view. It
     * stops and shows the popup once it arrives or moves past the target, when another animator
     * replaces it, or when the view is gone.
     */
    class ScrollAnimator implements Runnable
    {

        int targetPos;
        int _startPos;
        long startTime;
        long duration;

        ScrollAnimator(int targetPos)
        {
            this.targetPos = targetPos;
            this._startPos = getSelectionStartPos();
            this.startTime = editorView.currentTimeMs();
            // Duration is 40 ms per character up to one second: 10 characters take 400 ms, and 30
            // would take 1200 and are capped at 1000.
            this.duration = Math.abs(targetPos - _startPos) * 40;

            if (this.duration > 1000)
                this.duration = 1000;
        }

        public void run()
        {
            // After destroy the view is null, and a queued run ends here.
            if (editorView == null)
                return;

            // Progress is measured from the live selection, so outside changes are taken into
            // account.
            int curPos = getSelectionStartPos();

            // stop if replaced, arrived or moved past the target
            if (scrollAnimator != this ||
                targetPos == curPos ||
                (curPos < targetPos && _startPos > targetPos) ||
                (curPos > targetPos && _startPos < targetPos))
            {
                editorView.showPopup();
                return;
            }

            WordEditorView wev = editorView;
            BaseLayoutView dv = wev.documentView;

            long crtTs = wev.currentTimeMs();
            long elapsed = crtTs - startTime;

            int pos;

            // Linear interpolation: start 100, target 110, duration 400 and elapsed 200 give 105.
            // Backwards, start 110 to target 100 with elapsed 100 gives 110 + (-1000/400) = 108,
            // since integer division truncates toward zero.
            if (elapsed < duration)
                pos = _startPos + (int)(elapsed * (targetPos - _startPos) / duration);
            else
                pos = targetPos;

            if (curPos != pos)
            {
                // Without an active selection one is started at the cursor so there is something
                // to extend.
                if (!dv.isSelectionActive())
                    dv.startSelectionAtCursor();
                dv.extendSelectionTo(pos);
            }

            // Runs again even when the position did not change, so slow frames still reach the
            // target.
            scheduleNext();
        }

        void scheduleNext()
        {
            // The 40 ms delay matches the per-character step used in the duration.
            editorView.postDelayed(this, 40);
        }
    }
}
