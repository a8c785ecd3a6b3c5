/*
 * Turns touches, pinch gestures, key shortcuts, popup-bar clicks and menu commands into calls on
 * the editor activity, its WordEditorView and the document model. onTouchEvent is the entry point
 * for touches: it hands pinches to ScaleGestureHelper, whose callbacks zoom the word view around
 * the finger focus, and otherwise schedules a one-second long-press task that shows the popup bar
 * or the context menu. prepareOptionsMenu keeps the options menu in step with the document's
 * running-task flags (bit 1 set blocks editing, bit 2 set blocks viewing) and the edit mode,
 * caching what it last applied in a MenuState. Paste, copy and cut open a DocumentOpener and do
 * the document work on a new thread while layout is paused, resuming layout in that thread's
 * finally block. Subclasses supply touch-down handling, key-down handling, enable() and extra menu
 * preparation.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fenlerel.android.ui.VersionCompatibilityProvider;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.android.ui.menu.MenuUtils;
import com.fenlerel.evernote.Evernote;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.BitmapPageView;
import com.fenlerel.office.ui.DelayedTaskRunner;
import com.fenlerel.office.ui.FileOpenTask;
import com.fenlerel.office.ui.PopupWindowHelper;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.store.DocumentOpener;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.fields.FieldCodeParser;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.office.word.view.View;
import com.fenlerel.util.TextSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Registered as the pinch-scale listener and as a word View change listener; the fields below hold
 * the touch, long-press, pinch and format-painter state that its methods share.
 */
public abstract class EditorActionHandler implements ScaleGestureHelper.ScaleListener, com.fenlerel.office.word.view.View.ChangeListener
{
    /**
     * The activity; its document field may be null while no document is loaded, and destroy sets
     * this reference to null.
     */
    protected WordEditor editor;
    /**
     * Dialog passed in at construction; showDocumentDialog dismisses it before opening a text box
     * dialog.
     */
    private Dialog       dialog;
    protected WordEditorView editorView;
    /**
     * Starts at 40 and is recomputed from the screen dpi by updateDensity in the constructor.
     */
    protected int menuWidthPx = 40;
    /**
     * Point of the last ACTION_DOWN that the subclass did not handle; outside edit mode it stands
     * in for the caret when looking up the word, link, note or comment under the finger.
     */
    protected int touchDownX;
    protected int touchDownY;
    /**
     * Largest Manhattan distance in pixels a finger may move before a pending long press is
     * cancelled; recomputed by updateDensity.
     */
    protected int touchSlop = 16;
    /**
     * Invalidated by setSpellingAllowed and updateUndoRedoState when an action mode is showing.
     */
    protected ActionMode actionMode;
    /**
     * Menu last prepared, reused by setSpellingAllowed; onOptionsMenuClosed sets it back to null.
     */
    Menu currentMenu = null;
    /**
     * True from the first event the scale detector consumes until the next ACTION_UP or
     * ACTION_CANCEL, so the tail of a pinch never reaches the long-press logic.
     */
    private boolean scaling = false;
    /**
     * -1 means the format painter is not armed; otherwise the text position whose formatting
     * applyFormatPainter copies.
     */
    protected int formatPainterPosition = -1;
    /**
     * True only while applyFormatPainter runs, so cancelFormatPainter called during that work
     * leaves the painter armed.
     */
    protected boolean applyingFormatPainter = false;

    /**
     * Chooses edit-mode behaviour: selection-based text lookup, editable dialogs and the edit-only
     * menus.
     */
    boolean editMode;

    /**
     * Created only on API level 5 or higher; when null, onTouchEvent skips pinch handling
     * entirely.
     */
    private ScaleGestureHelper scaleDetector;

    /**
     * Zoom when the pinch began; each update multiplies it by the detector's cumulative scale
     * rather than compounding per step.
     */
    private float baseScale;
    /**
     * Focus of the previous scale callback; the difference to the new focus is scrolled so content
     * follows the fingers.
     */
    private float focusX;
    private float focusY;
    
    /**
     * Runner scheduled for the current long press; non-null means the long press is still pending,
     * and both long-press tasks check it before acting.
     */
    protected TimerTask pendingTask;

    /**
     * Fires when the long-pressed point hit text: shows the popup bar.
     */
    private FileOpenTask textLongPressTask;

    /**
     * Fires when the long-pressed point hit nothing: opens the context menu if viewing is allowed.
     */
    private FileOpenTask emptyLongPressTask;
    
    /**
     * Last state that prepareOptionsMenu applied to a menu. Comparing against it means each id
     * group is only re-enabled or re-disabled when a flag actually changes.
     */
    static class MenuState
    {
        /**
         * When the menu passed in differs from this one, prepareOptionsMenu seeds the three flags
         * as the inverse of the current values so every group is applied once.
         */
        Menu menu;
        boolean editable;
        boolean viewable;
        boolean editMode;
    }
    
    /**
     * Enabled together when the document becomes editable and disabled together when it stops
     * being editable.
     */
    private static final int editMenuIds[] = {
        R.id.undo_menu_item,
        R.id.redo_menu_item,
        R.id.menu_save,
        R.id.menu_print,
        R.id.menu_insert,
        R.id.protected_menu_item,
        R.id.code_menu,
        R.id.bold_menu_item,
        R.id.italic_menu_item,
        R.id.underline_menu_item,
        R.id.strikethrough_menu_item,
        R.id.field_code_menu,
        R.id.lists_menu,
        R.id.menu_cut,
        R.id.menu_copy,
        R.id.menu_paste,
        R.id.custom_font_menu,
        R.id.icon_bar_grow_option,
        R.id.icon_bar_shrink_option,
        R.id.font_size_normal,
        R.id.menu_select_all,
        R.id.edit_text_button,
        R.id.subscript_menu,
        R.id.superscript_menu,
        R.id.clear_formatting_menu,
        R.id.reset_formatting_menu
    };

    /**
     * Enabled or disabled together when viewability changes. Select all, normal font size and
     * clear and reset formatting are also in editMenuIds; since disabling runs after enabling, a
     * pass where either flag turns false leaves them disabled.
     */
    private static final int viewMenuIds[] = {
        R.id.view_setting_t_menu,
        R.id.print_preview_menu_item,
        R.id.full_screen_menu_item,
        R.id.page_view_menu_item,
        R.id.html_view_menu_item,
        R.id.html_preview_menu_item,
        R.id.go_to_page_menu_item,
        R.id.go_to_line_menu_item,
        R.id.page_setup_menu_item,
        R.id.enable_gridlines_menu,
        R.id.show_symbols_menu,
        R.id.menu_select_all,
        R.id.font_size_normal,
        R.id.menu_fullscreen,
        R.id.menu_normalscreen,
        R.id.start_select,
        R.id.end_select,
        R.id.hide_menubar_menu,
        R.id.toggle_keyboard,
        R.id.clear_formatting_menu,
        R.id.reset_formatting_menu,
        R.id.page_view,
        R.id.web_view
    };

    /**
     * Toolbar ids that are shown only in edit mode, and only when prepareOptionsMenu runs with
     * textChecked.
     */
    private static final int undoRedoMenuIds[] = {
        R.id.menu_save_secondary,
        R.id.undo_button,
        R.id.redo_button
    };

    /**
     * Missing ids are ignored. Direct submenu items get both the visibility and the same enabled
     * state; deeper nested submenus are not walked.
     */
    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible)
    {
        MenuItem item = menu.findItem(itemId);
        if (item != null)
        {
            item.setVisible(visible);
            if (item.hasSubMenu())
            {
                SubMenu subMenu = item.getSubMenu();
                int size = subMenu.size();
                for (int i = 0; i < size; i++)
                {
                    MenuItem subItem = subMenu.getItem(i);
                    subItem.setVisible(visible);
                    subItem.setEnabled(visible);
                }
            }
        }
    }

    /**
     * Reads the sub-document the next undo will touch; undo calls this before the model undoes, so
     * the lookup still sees the pending step.
     */
    private void showUndoDialog()
    {
        final ElementRangeSink doc = editor.document.getCurrentUndoDocument();
        showDocumentDialog(doc);
    }

    private void showRedoDialog()
    {
        // Same lookup for the step the next redo will touch.
        final ElementRangeSink doc = editor.document.getRedoDocument();

        showDocumentDialog(doc);
    }

    /**
     * In edit mode uses the view's selection; otherwise a zero-length range at the text position
     * under the last touch-down. A zero-length range is widened to the word around it.
     */
    private String getSelectedText()
    {
        View v = editorView.wordView;
        
        int selStart;
        int selEnd;
        
        if (isInEditMode())
        {
            selStart = v.getSelectionStart();
            selEnd = v.getSelectionEnd();
        }
        else
        {
            selStart = selEnd = v.getCursorAt(touchDownX, touchDownY)._textPos;
        }

        // The whole document text is fetched, so the cost grows with document length.
        ElementRangeSink doc = v.getTextDocument();
        int docLength = doc.getLength();
        CharSequence seq = doc.getText(0, docLength);
        
        if (selStart == selEnd)
        {
            // The end is searched from the new word start, not from the original caret position.
            selStart = TextSearch.findWordStart(seq, selStart, false);
            selEnd = TextSearch.findWordEnd(seq, selStart, false);
        }
        
        // Trimmed, so updatePopupBar's length tests count the text without surrounding whitespace.
        return seq.subSequence(selStart, selEnd).toString().trim();    
    }

    /**
     * Shows or hides one item; ids the menu lacks are ignored.
     */
    private static void setMenuItemShown(Menu menu, int id, boolean visible)
    {
        // Findings that return null are skipped, so menus without the id are left alone.
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(visible);
    }

    /**
     * Missing ids are ignored, and setEnabled is called only when the state actually differs.
     */
    private void setMenuItemEnabled(Menu menu, int id, boolean enabled)
    {
        MenuItem item = menu.findItem(id);
        if (item != null && item.isEnabled() != enabled)
            item.setEnabled(enabled);
    }

    private void showDocumentDialog(final ElementRangeSink doc)
    {
        // Null, or the main text document itself, shows nothing; only sub-documents such as notes
        // or text boxes get a dialog.
        if (doc != null && doc != editorView.wordView.getTextDocument())
        {
            final WordEditor ed = editor;

            if (dialog != null)
                dialog.dismiss();

            if (doc != ed.getEditorView().wordView.getTextDocument())
            {
                // TextBoxDialog is built from a list of sub-documents; here it holds just the one.
                ArrayList<ElementRangeSink> arrays = new ArrayList<ElementRangeSink>();
                arrays.add(doc);

                TextBoxDialog d = new TextBoxDialog(ed, arrays);
                d.show();
                // Registered after show(); it still runs when the dialog is later dismissed.
                d.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Cache cleared and view refreshed so edits made in the sub-document
                        // appear in the main view.
                        ed.getEditorView().wordView.clearCache();
                        ed.getEditorView().wordView.refresh();
                    }
                });
            }
        }
    }

    public EditorActionHandler(WordEditor editor, Dialog parentDialog,
            WordEditorView editorView, boolean editMode)
    {
        this.editor = editor;
        this.dialog = parentDialog;
        this.editorView = editorView;
        this.editMode = editMode;

        // Screen dpi drives the menu width and touch slop.
        updateDensity(editor.getScreenDpi());

        // Pinch zoom needs the multi-touch events available from API level 5.
        if (BitmapPageView.isApiLevel5OrHigher())
        {
            scaleDetector = new ScaleGestureHelper();
            scaleDetector.setListener(this);
        }
        textLongPressTask = new FileOpenTask(this.editor)
        {
            @Override
            protected void doWork()
            {
                // A move beyond the slop, a lifted finger or a pinch sets pendingTask to null, so
                // a late firing after those does nothing.
                if (pendingTask != null)
                {
                    EditorActionHandler.this.editorView.showPopupDelayed();

                    pendingTask = null;
                }
            }
        };
        emptyLongPressTask = new FileOpenTask(editor)
        {
            @Override
            protected void doWork()
            {
                // Bit 2 of the running-task flags blocks viewing; while it is set the context menu
                // is not opened.
                boolean showContextMenu = (EditorActionHandler.this.editor.document.getRunningTaskFlags() & 2) == 0;
                if (showContextMenu && pendingTask != null)
                {
                    pendingTask = null;
                    EditorActionHandler.this.editorView.showContextMenu();
                    // Makes onTouchEvent swallow the rest of this gesture until the next
                    // ACTION_DOWN.
                    contextMenuOpened = true;
                }
            }
        };
    }

    /**
     * Hooks with empty default bodies; subclasses override the ones they need.
     */
    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void onBeforeMenu()
    {
    }

    public void onAfterMenu()
    {
    }
    
    /**
     * Receives every event that the pinch handling did not consume; returning true on ACTION_DOWN
     * stops long-press scheduling, and the value is what onTouchEvent returns.
     */
    protected abstract boolean handleTouchDown(MotionEvent event);

    /**
     * Hides the popup, then dispatches on the clicked view's id and logs an analytics event for
     * it; ids not listed do nothing beyond hiding the popup.
     */
    class PopupBarClickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View v)
        {
            editorView.hidePopup();
            int id = v.getId();
            if (id == R.id.open_link_popup_option)
            {
                Analytics.trackEvent("Word", "popupbar", "open_link");
                // getLinkUrl returns null when no hyperlink field covers the position;
                // updatePopupBar shows this option only when it found a link.
                editor.openLink(getLinkUrl());
            }
            else if (id == R.id.comment_popup_option)
            {
                Analytics.trackEvent("Word", "popupbar", "comment");
                editor.showRangeListDialog();
            }
            else if (id == R.id.footnote_popup_option)
            {
                Analytics.trackEvent("Word", "popupbar", "footnote");
                // Footnote and endnote options both open the field dialog for the cursor at the
                // last touch-down point.
                editor.showFieldDialog(editorView.wordView.getCursorAt(touchDownX, touchDownY));
            }
            else if (id == R.id.endnote_popup_option)
            {
                Analytics.trackEvent("Word", "popupbar", "endnote");
                editor.showFieldDialog(editorView.wordView.getCursorAt(touchDownX, touchDownY));
            }
            else if (id == R.id.lookup_dictionary_popup_option)
            {
                Analytics.trackEvent("Word", "popupbar", "lookup_word");
                // The three lookup options all use getSelectedText: the selection in edit mode,
                // else the word under the last touch-down.
                editor.lookupDictionary(getSelectedText());
            }
            else if (id == R.id.lookup_web_option)
            {
                Analytics.trackEvent("Word", "popupbar", "lookup_web");
                editor.webSearch(getSelectedText());
            }
            else if (id == R.id.lookup_evernote_option)
            {
               Analytics.trackEvent("Word", "popupbar", "lookup_evernote");
               editor.showHelpLink(getSelectedText());
            }
        }
    }

    public PopupBarClickListener createPopupListener() {
        // A new listener per call; setupPopupBar installs it on the popup.
        return new PopupBarClickListener();
    }

    public void onSelectionChanged()
    {
    }

    public void onDocumentChanged()
    {
    }

    /**
     * Enable menu items based on the current View type and edit state
     */
    public final void prepareOptionsMenu(Menu menu, boolean textChecked)
    {
        // Saved so setSpellingAllowed can apply the state again later. A null document counts as
        // neither editable nor viewable. Every findItem result below except the group helpers is
        // used without a null check, so the menu must contain those ids.
        currentMenu = menu;

        // Read once; the undo, redo, print and insert checks below call it without a null test.
        DocumentModel document = editor.document;

        boolean editable = false;
        boolean viewable = false;
        
        if (document != null)
        {
            // Bits of the running-task flags: with flags 1 the document is viewable but not
            // editable, with 2 editable but not viewable, with 3 neither.
            editable = (document.getRunningTaskFlags() & 1) == 0;
            viewable = (document.getRunningTaskFlags() & 2) == 0;
        }

        // Null before the first pass and after onOptionsMenuCreated.
        if (menuState == null)
            menuState = new MenuState();
        MenuState state = menuState;

        // Seeding each cached flag as the inverse of its current value makes every change test
        // below true, so a new menu gets all groups applied.
        if (state.menu != menu)
        {
            state.menu = menu;
            state.editable = !editable;
            state.viewable = !viewable;
            state.editMode = !editMode;
        }

        
        // The toolbar undo, redo and secondary save follow editMode only on passes that run with
        // textChecked.
        if (textChecked && state.editMode != editMode)
        {
            MenuUtils.setVisibleForIds(menu, undoRedoMenuIds, editMode);
        }

        // Groups are enabled here, before the per-item rules below, so those rules can still
        // disable single items; group disabling waits until the end so it overrides them when a
        // flag has just turned false.
        if (state.editable != editable && editable)
        {
            MenuUtils.setEnabledForIds(menu, editMenuIds, true);
        }
        
        if (state.viewable != viewable && viewable)
        {
            MenuUtils.setEnabledForIds(menu, viewMenuIds, true);
        }

        // Edit, format and table menus and their submenu items are shown only in edit mode.
        if (state.editMode != editMode)
        {
            setMenuItemVisible(menu, R.id.edit_menu, editMode);
            setMenuItemVisible(menu, R.id.menu_format, editMode);
            setMenuItemVisible(menu, R.id.menu_table, editMode);
        }
        
        // The go-to-page item stays visible only in debug builds. Items this screen's menus do
        // not hold (go to page, send, share, picture of a selection, gridlines, print preview,
        // strikethrough) are
        // skipped by the helpers.
        if (!DebugFlags.DEBUG)
            setMenuItemShown(menu, R.id.go_to_page_menu_item, false);

        boolean registrationNeeded = RegistrationHelper.isRegistrationNeeded(
                editor);
        // The about item is hidden while registration is needed.
        setMenuItemShown(menu, R.id.menu_about, !registrationNeeded);

        WordEditorView editor = editorView;
        View v = editor.wordView;
        // Exactly one of start select and end select is shown, depending on whether the view is
        // extending a selection.
        boolean selEnabled = v.isExtendingSelection();

        setMenuItemShown(menu, R.id.start_select, !selEnabled);
        setMenuItemShown(menu, R.id.end_select, selEnabled);

        // Insert items need both a viewable document and a selection in the view.
        boolean textSelectionEnabled = viewable && v.hasSelection();

        // Undo and redo need an editable document and history in the model; the toolbar buttons
        // get the same state when textChecked.
        setMenuItemEnabled(menu, R.id.undo_menu_item, editable && document.canUndo());
        setMenuItemEnabled(menu, R.id.redo_menu_item, editable && document.canRedo());

        if (textChecked)
        {
            setMenuItemEnabled(menu, R.id.undo_button, editable && document.canUndo());
            setMenuItemEnabled(menu, R.id.redo_button, editable && document.canRedo());
        }

        // Save follows the editor's own save flag, not the document's running-task flags.
        boolean dataChanged = this.editor.isSaveEnabled();
        setMenuItemEnabled(menu, R.id.menu_save, dataChanged);
        if (textChecked)
            setMenuItemEnabled(menu, R.id.menu_save_secondary, dataChanged);

        // Printing is also blocked when the editor is restricted or the document state is still
        // loading.
        boolean canPrint = viewable && !this.editor.isRestricted() && !document.isStateLoading();
        setMenuItemEnabled(menu, R.id.menu_print, canPrint);
        setMenuItemEnabled(menu, R.id.send_menu_item, viewable && !document.isStateLoading());
        setMenuItemEnabled(menu, R.id.share_menu_item, viewable && !document.isStateLoading());
        setMenuItemEnabled(menu, R.id.menu_export_pdf, viewable && !document.isStateLoading());
        setMenuItemEnabled(menu, R.id.menu_insert, textSelectionEnabled && !document.isStateLoading());
        setMenuItemEnabled(menu, R.id.insert_picture_menu_item, textSelectionEnabled && !document.isStateLoading());
        setMenuItemEnabled(menu, R.id.enable_gridlines_menu, viewable && !document.isStateLoading());
        
        // Page view is offered in web layout and web view in page view; print preview and view
        // settings show only in page view.
        boolean pageViewMode = editorView.isPageView();        
        
        setMenuItemShown(menu, R.id.page_view, !pageViewMode);
        setMenuItemShown(menu, R.id.web_view, pageViewMode);
        setMenuItemShown(menu, R.id.print_preview_menu_item, pageViewMode);
        setMenuItemShown(menu, R.id.view_setting_t_menu, pageViewMode);
        setMenuItemEnabled(menu, R.id.strikethrough_menu_item, editable && editorView.wordView.isInteractive());
        
        boolean isFullscreen = this.editor.isFullscreen();
        setMenuItemShown(menu, R.id.menu_fullscreen, !isFullscreen);
        setMenuItemShown(menu, R.id.menu_normalscreen, isFullscreen);
        
        // In a two-pane layout both full-screen toggles stay visible per isFullscreen but are
        // disabled.
        boolean twoPane = this.editor.isTwoPaneLayout();
        setMenuItemEnabled(menu, R.id.menu_fullscreen, !twoPane);
        setMenuItemEnabled(menu, R.id.menu_normalscreen, !twoPane);

        // Runs after the base rules so a subclass can change them, but before the share item is
        // hidden and the groups are disabled, so those two steps win over it.
        prepareMenu(menu);

        setMenuItemShown(menu, R.id.share_menu_item, false);

        if (state.editable != editable && !editable)
        {
            MenuUtils.setEnabledForIds(menu, editMenuIds, false);
        }

        if (state.viewable != viewable && !viewable)
        {
            MenuUtils.setEnabledForIds(menu, viewMenuIds, false);
        }

        // Stored so the next pass only reapplies groups whose flag changed.
        state.editable = editable;
        state.viewable = viewable;
        state.editMode = editMode;
    }

    /**
     * Called once per prepareOptionsMenu pass, with the base items already set.
     */
    protected abstract void prepareMenu(Menu menu);

    public void onPopupBuilt(MenuBuilder builder)
    {
    }

    /* (non-Jdoc)
     * @see com.fenlerel.office.ui.ScaleGestureHelper.ScaleListener#onScaleChanged(com.fenlerel.office.ui.ScaleGestureHelper)
     */
     @Override
     public void onScaleChanged(ScaleGestureHelper scaler)
     {
         // Each step first scrolls by the focus movement, then zooms about the new focus, so the
         // content under the fingers stays there.
         WordEditorView editor = editorView;
         View wordView = editor.wordView;

         // The +0.5 before the int cast rounds non-negative values: focus moving from 100.0 to
         // 97.3 gives 2.7 + 0.5 = 3.2, so dx is 3; for -2.7 the cast truncates -2.2 toward zero,
         // giving -2.
         int dx = (int) (this.focusX - scaler.getFocusX() + 0.5);
         int dy = (int) (this.focusY - scaler.getFocusY() + 0.5);
         wordView.scrollBy(dx, dy);

         this.focusX = scaler.getFocusX();
         this.focusY = scaler.getFocusY();

         // Cumulative scale times the starting zoom: base 1.5 and detector scale 1.2 give 1.8.
         float scale = this.baseScale * scaler.getScale();
         wordView.zoomAt(scale, this.focusX, this.focusY);

         // Handles are adjusted and the view redrawn on every step while layout stays suppressed.
         editor.adjustScrollForHandles();
         editor.invalidateView();
     }

     /* (non-Jdoc)
      * @see com.fenlerel.office.ui.ScaleGestureHelper.ScaleListener#onScaleUnchanged(com.fenlerel.office.ui.ScaleGestureHelper)
      */
     @Override
     public void onScaleUnchanged(ScaleGestureHelper scaler)
     {
         // Pans with the focus the same way as onScaleChanged but leaves the zoom unchanged,
         // scrolling the editor view rather than the word view.
         int dx = (int) 
            (this.focusX - scaler.getFocusX() + 0.5);
            int dy = (int) 
            (this.focusY - scaler.getFocusY() + 0.5);
            editorView.scrollBy(dx, dy);
     
            this.focusX = scaler.getFocusX();
            this.focusY = scaler.getFocusY();
     }

     /* (non-Jdoc)
      * @see com.fenlerel.office.ui.ScaleGestureHelper.ScaleListener#onScaleEnded(com.fenlerel.office.ui.ScaleGestureHelper)
      */
     @Override
     public void onScaleEnded(ScaleGestureHelper scaler)
     {
         WordEditorView editor = editorView;
         View wordView = editor.wordView;
         
         // Layout is re-enabled and handles restored before setZoom commits the final zoom that
         // zoomAt only previewed.
         float scale = this.baseScale * scaler.getScale();
         wordView.setLayoutSuppressed(false);

         editor.setHandlesEnabled(true);

         wordView.setZoom(scale);
     }

     /* (non-Jdoc)
      * @see com.fenlerel.office.ui.ScaleGestureHelper.ScaleListener#onScaleBegun(com.fenlerel.office.ui.ScaleGestureHelper)
      */
     @Override
     public void onScaleBegun(ScaleGestureHelper scaler)
     {
         WordEditorView editor = editorView;
         View wordView = editor.wordView;
         
         // Layout is suppressed and handles disabled for the gesture; the starting zoom and focus
         // are recorded as the base for the deltas in later callbacks.
         wordView.setLayoutSuppressed(true);
         editor.setHandlesEnabled(false);

         this.baseScale = wordView.getZoom();
         this.focusX = scaler.getFocusX();
         this.focusY = scaler.getFocusY();
         
         // The popup bar is hidden so it does not stay at a stale place while zooming.
         editor.hidePopup();
     }

     public void destroy()
     {
         // Drops the references held by this handler; methods that reach editor or editorView must
         // not run after this.
         emptyLongPressTask = null;
         pendingTask = null;
         editorView = null;
         dialog = null;
         editor = null;
     }

     public void onSelectionMoved(int start, int end)
     {
     }

     public void notifyEditorVisibility(boolean enabled)
     {
         // Forwards the flag to the editor's two-pane layout setting.
         editor.setTwoPaneLayout(enabled);
     }
     
     public void onMenuItem(int id, boolean checked)
     {
     }

    protected void showDialogForElement(ElementRangeSink element)
    {
        // Graphic edit is switched off before the null check, so a null element still leaves it
        // off; otherwise the earlier state is restored when the dialog closes.
        final boolean graphicEdit = editorView.isInGraphicEdit();
        this.editorView.setInGraphicEdit(false);

        if (element == null)
        {
            return;
        }

        WordPreviewDialog d;
        
        // In edit mode the element opens in an editable TextBoxDialog, otherwise in a preview
        // dialog.
        if (editMode)
        {
            d = new TextBoxDialog(editor, element);
        }
        else
        {
            d = new WordPreviewDialog(editor, element);
        }
        
        d.show();
        d.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The cache is cleared, the view refreshed and redrawn so changes made in the
                // dialog show up.
                editor.getEditorView().wordView.clearCache();
                editor.getEditorView().wordView.refresh();
                editor.getEditorView().invalidateView();
                editorView.setInGraphicEdit(graphicEdit);
            }
        });
    }

    /**
     * Does nothing to the menu until prepareOptionsMenu has seen one.
     */
    public void setSpellingAllowed(boolean textChecked)
    {
        // Reruns the full menu preparation; because menuState keeps the previous flags, only
        // groups whose flag changed are reapplied.
        if (currentMenu != null)
            prepareOptionsMenu(currentMenu, textChecked);
        if (actionMode != null)
            actionMode.invalidate();
    }

    public void onOptionsMenuClosed()
    {
        // After this, setSpellingAllowed no longer prepares a menu until one is prepared again.
        currentMenu = null;
    }

    /**
     * Makes the next prepareOptionsMenu treat its menu as new and apply every group again.
     */
    public final void onOptionsMenuCreated()
    {
        // With no cached state, prepareOptionsMenu builds a fresh MenuState and seeds it inverted.
        menuState = null;
    }

    public void disable()
    {
    }
    public abstract void enable();
    protected void applyFormatPainter()
    {
        // The painter stays armed after applying; only cancelFormatPainter or the format painter
        // command disarms it.
        if (formatPainterPosition != -1)
        {
            applyingFormatPainter = true;
            editorView.wordView.applyFormatFrom(formatPainterPosition);
            applyingFormatPainter = false;
        }
    }

    public void cancelFormatPainter()
    {
        // Does nothing while the painter is being applied or when it is not armed.
        if (!applyingFormatPainter && formatPainterPosition != -1)
        {
            formatPainterPosition = -1;
            // Posted through runOnUiThread so the toolbar update runs on the UI thread whichever
            // thread calls this.
            editorView.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    editor.getToolbar().update();
                }
            });
        }
    }

    /**
     * Returns true for commands handled here; font bar, format painter, spell, print and unknown
     * ids return false. checked is treated as the control's current state, so the toggles apply
     * the opposite.
     */
    public boolean handleCommand(int id, boolean checked, String source)
    {
        final DocumentModel document = editor.document;

        if (id == R.id.toggle_keyboard)
        {
            Analytics.trackEvent("Word", source, "toggle_keyboard");
            editorView.toggleKeyboard();
            return true;
        }
        if (id == R.id.start_select)
        {
            Analytics.trackEvent("Word", source, "start_select");
            editorView.wordView.beginSelection();
            return true;
        }
        if (id == R.id.end_select)
        {
            Analytics.trackEvent("Word", source, "end_select");
            editorView.wordView.endSelection();
            return true;
        }
        if (id == R.id.input_method)
        {
            Analytics.trackEvent("Word", source, "input_method");
            ((InputMethodManager) editor.getSystemService("input_method")).showInputMethodPicker();
            return true;
        }

        if (id == R.id.font_bar)
        {
            Analytics.trackEvent("Word", source, "font_bar");
            // A checked font bar hides the panel, an unchecked one shows it.
            if (checked)
                editor.hidePanel();
            else
                editor.showPanel();
            return false;
        }
        if (id == R.id.format_painter)
        {
            Analytics.trackEvent("Word", source, "format_painter");
            // A checked painter disarms; otherwise it arms at the start of a non-empty box
            // selection, or else at the cursor position.
            if (checked)
                formatPainterPosition = -1;
            else if (!editorView.wordView.getBoxSelection().isEmpty())
                formatPainterPosition = editorView.wordView.getBoxSelection().getStartOffset();
            else
                formatPainterPosition = editorView.wordView.getCursorPosition();
            return false;
        }

        if (id == R.id.bold)
        {
            Analytics.trackEvent("Word", source, "bold");
            // Bold, italic and underline are set to the opposite of checked, e.g. an unchecked
            // bold button makes the span bold.
            setBold(!checked);
            return true;
        }
        if (id == R.id.italic)
        {
            Analytics.trackEvent("Word", source, "italic");
            setItalic(!checked);
            return true;
        }
        if (id == R.id.underline)
        {
            Analytics.trackEvent("Word", source, "underline");
            setUnderline(!checked);
            return true;
        }
        if (id == R.id.cut || id == R.id.menu_cut)
        {
            Analytics.trackEvent("Word", source, "cut");
            cut();
            return true;
        }
        if (id == R.id.copy || id == R.id.menu_copy)
        {
            Analytics.trackEvent("Word", source, "copy");
            copy();
            return true;
        }
        if (id == R.id.paste || id == R.id.menu_paste)
        {
            Analytics.trackEvent("Word", source, "paste");
            paste();
            return true;
        }
        if (id == R.id.undo_button || id == R.id.undo_menu_item)
        {
            Analytics.trackEvent("Word", source, "undo");
            undo();
            return true;
        }
        if (id == R.id.redo_button || id == R.id.redo_menu_item)
        {
            Analytics.trackEvent("Word", source, "redo");
            redo();
            return true;
        }
        if (id == R.id.insert_comment)
        {
            Analytics.trackEvent("Word", source, "insert_comment");
            editorView.wordView.insertComment();
            // The dialog edits the last entry of the comments host, where the new comment's text
            // is expected to be.
            DocumentHost comments = document.getComments();
            new TextBoxDialog(editor, comments.getSubDocument(comments.getDocumentCount() - 1)).show();
            return true;
        }
        if (id == R.id.insert_footnote)
        {
            Analytics.trackEvent("Word", source, "insert_footnote");
            final int notePos = editorView.wordView.insertFootnote();
            DocumentHost notes = document.getFootnotes();
            // The view added the note's text last, with its one-character mark at notePos, and
            // the dialog edits that last entry.
            Dialog noteDialog = new TextBoxDialog(editor, notes.getSubDocument(notes.getDocumentCount() - 1));
            noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    // When the dialog closes, the view is laid out again so the edited note is
                    // shown.
                    editorView.wordView.refresh();
                }
            });
            noteDialog.show();
            return true;
        }
        if (id == R.id.insert_endnote)
        {
            Analytics.trackEvent("Word", source, "insert_endnote");
            final int notePos = editorView.wordView.insertEndnote();
            DocumentHost notes = document.getEndnotes();
            // Same flow as the footnote case, using the endnotes host.
            Dialog noteDialog = new TextBoxDialog(editor, notes.getSubDocument(notes.getDocumentCount() - 1));
            noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    editorView.wordView.refresh();
                }
            });
            noteDialog.show();
            return true;
        }
        // property 208: paragraph alignment (0 left, 1 center, 2 right)
        if (id == R.id.align_left)
        {
            Analytics.trackEvent("Word", source, "align_left");
            // Alignment is written only when the button was not already checked; the toolbar is
            // refreshed in both cases.
            if (!checked)
            {
                SingleElementProperties properties = new SingleElementProperties(208, IntProperty.create(0));
                editorView.wordView.setParagraphProperties(properties);
            }
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.align_center)
        {
            Analytics.trackEvent("Word", source, "align_center");
            if (!checked)
            {
                SingleElementProperties properties = new SingleElementProperties(208, IntProperty.create(1));
                editorView.wordView.setParagraphProperties(properties);
            }
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.align_right)
        {
            Analytics.trackEvent("Word", source, "align_right");
            if (!checked)
            {
                SingleElementProperties properties = new SingleElementProperties(208, IntProperty.create(2));
                editorView.wordView.setParagraphProperties(properties);
            }
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.numbering)
        {
            Analytics.trackEvent("Word", source, "numbering");
            // applyListFormat takes 0 for numbering and 1 for bullets.
            if (checked)
                editorView.removeList();
            else
                editorView.applyListFormat(0);
            // Checked numbering removes the list, unchecked applies numbering; the bullets case
            // below mirrors this with code 1.
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.bullets)
        {
            Analytics.trackEvent("Word", source, "bullets");
            if (checked)
                editorView.removeList();
            else
                editorView.applyListFormat(1);
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.increase_indent)
        {
            Analytics.trackEvent("Word", source, "increase_indent");
            // Indent moves one step in or out, and the toolbar is refreshed to match.
            editorView.changeIndent(1);
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.decrease_indent)
        {
            Analytics.trackEvent("Word", source, "decrease_indent");
            editorView.changeIndent(-1);
            editor.refreshToolbar();
            return true;
        }
        if (id == R.id.page_view)
        {
            Analytics.trackEvent("Word", source, "page_view");
            // Input state is reset before page view switches to switchToPageView and web view to
            // switchToPageLayout.
            editorView.resetInputState();
            editorView.switchToPageView();
            return true;
        }
        if (id == R.id.web_view)
        {
            Analytics.trackEvent("Word", source, "web_view");
            editorView.resetInputState();
            editorView.switchToPageLayout();
            return true;
        }
        if (id == R.id.spell)
        {
            Analytics.trackEvent("Word", source, "spell");
            // Spell check and print fall through to the final return false.
            editor.spellCheck();
        }
        else if (id == R.id.print)
        {
            Analytics.trackEvent("Word", source, "print");
            editor.printDocument();
        }
        return false;
    }

    protected void paste()
    {
        final DocumentModel document = editor.document;
        // No document, or bit 1 of the running-task flags set, means editing is blocked and
        // nothing is pasted.
        if (document == null || (document.getRunningTaskFlags() & 1) != 0)
            return;

        editorView.resetInputState();

        final DocumentOpener o = new DocumentOpener(editor);
        try
        {
            o.open();

            // With no text available the opener is closed here and nothing else happens.
            if (!o.hasText())
            {
                o.close();
                return;
            }

            // Layout stays paused until the worker's finally block resumes it; if starting the
            // thread fails, the catch below resumes it instead.
            editor.pauseLayout();

            // this will free the ui thread
            try
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The paste is one step to undo.
                            document.beginUndoGroup();
                            // External text replaces the selection as plain text; otherwise the
                            // opened model is pasted at the selection start only when it was
                            // loaded from a checkpoint.
                            if (o.hasExternalText())
                            {
                                editorView.replaceText(o.getText());
                            }
                            else
                            {
                                final DocumentModelImpl dm = o.openModel();
                                if (dm != null
                                        && dm.isLoadedFromCheckpoint())
                                {                                   
                                    editorView.wordView.getTextDocument().pasteDocument(dm,
                                        editorView.wordView.getSelectionStart());
                                }
                                else
                                {
                                    try
                                    {
                                        if (dm != null)
                                        {
                                            // A model that is not pasted is closed before falling
                                            // back to plain text.
                                            dm.close(0);
                                        }
                                    }
                                    catch (IOException e)
                                    {
                                        if (DebugFlags.DEBUG)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    
                                    editorView.replaceText(o.getText());
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            // Any failure in the worker is reported through the error dialogs
                            // rather than escaping the thread.
                            ErrorDialogs.showError(editor, e);
                        }
                        finally
                        {
                            // The undo group is closed only if it is still open, so the paste
                            // stays one undo step even after a failure.
                            if (document.isInUndoGroup())
                                document.endCommand();
                            // Once the thread starts, the worker owns the opener and closes it.
                            o.close();
                            editor.resumeLayout();
                        }
                    }
                }.start();
            }
            catch (Throwable e)
            {
                editor.resumeLayout();
                ErrorDialogs.showError(editor, e);
                return;
            }
            
        }
        catch (IOException e)
        {
            // An IOException from opening or reading the opener closes it and reports the error.
            o.close();
            if (DebugFlags.DEBUG)
            {
                e.printStackTrace();
            }
            ErrorDialogs.showError(editor, e);
        }
    }

    protected void undo()
    {
        DocumentModel doc = this.editor.document;
        // Needs a document, editing allowed (bit 1 clear) and history to undo.
        if (doc != null && (doc.getRunningTaskFlags() & 1) == 0 && doc.canUndo())
        {
            editorView.resetInputState();
            WordEditor e = this.editor;
            // The dialog is shown before the model undoes, so it targets the sub-document of the
            // step being undone; the menu is updated afterwards.
            showUndoDialog();
            e.document.undo();
            e.updateOptionsMenu();
        }
    }

    protected void redo()
    {
        DocumentModel doc = this.editor.document;
        // Same checks as undo, with redo history.
        if (doc != null && (doc.getRunningTaskFlags() & 1) == 0 && doc.canRedo())
        {
            editorView.resetInputState();
            WordEditor e = this.editor;
            showRedoDialog();
            e.document.redo();
            e.updateOptionsMenu();
        }
    }

    /**
     * Last flags applied by prepareOptionsMenu and the menu they were applied to.
     */
    private MenuState menuState;

    public String getLinkUrl()
    {
        View view = editorView.wordView;
        int pos;
        // In edit mode a cursor position of -1 means no caret, so there is no link; outside edit
        // mode the last touch-down point is used.
        if (isInEditMode())
        {
            pos = view.getCursorPosition();
            if (pos == -1)
            {
                return null;
            }
        }
        else
        {
            pos = editorView.wordView.getCursorAt(touchDownX, touchDownY)._textPos;
        }

        ElementRangeSink doc = view.getTextDocument();

        ElementProperties res = null;
        // Iteration holds the fields tree's lock so it does not interleave with other code locking
        // the same tree.
        synchronized (doc.getFieldsTree())
        {
            FlaggedListIterator<ElementProperties> it = doc.getFieldsCursor(pos);

            // Stops at the first field from the position on whose trimmed code starts with the
            // hyperlink field code.
            while (it.hasNext() && res == null)
            {
                ElementProperties prop = it.next();
                // property 700 holds the field code
                String code = prop.getStringProperty(700, "");
                if (!code.trim().startsWith(FieldProperties.hyperlinkFieldCode))
                    continue;
                else
                    res = prop;
            }
        }

        if (res != null)
        {
            // The URL is parsed after the lock is released, from the matched field's properties.
            FieldCodeParser p = new FieldCodeParser();
            p.parseProperties(res);

            String url = p.getURL();
            return url;
        }

        return null;
    }

    public void updatePopupBar(PopupWindowHelper popup)
    {
        // Selected-text length decides the lookup options: e.g. a 200-character selection hides
        // web and note search, which need 1 to 149 characters.
        int selLen = getSelectedText().length();

        String link = getLinkUrl();
        // Note type 1 means a footnote and 2 an endnote; any other value hides both note options.
        int notes = editorView.wordView.getNoteType(editorView.wordView.getCursorAt(touchDownX, touchDownY));

        if (link != null)
        {
            popup.setItemVisibility(R.id.open_link_popup_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.open_link_popup_option, android.view.View.GONE);
        }

        if (editorView.wordView.hasComment(editorView.wordView.getCursorAt(touchDownX, touchDownY)))
        {
            popup.setItemVisibility(R.id.comment_popup_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.comment_popup_option, android.view.View.GONE);
        }

        if (notes == 1)
        {
            popup.setItemVisibility(R.id.footnote_popup_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.footnote_popup_option, android.view.View.GONE);
        }

        if (notes == 2)
        {
            popup.setItemVisibility(R.id.endnote_popup_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.endnote_popup_option, android.view.View.GONE);
        }

        // Dictionary lookup is offered for the word found at the caret or touch point, not when
        // the view has an explicit selection.
        if (selLen > 0 && !editorView.wordView.hasSelection())
        {
            popup.setItemVisibility(R.id.lookup_dictionary_popup_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.lookup_dictionary_popup_option, android.view.View.GONE);
        }

        if (selLen > 0 && selLen < 150)
        {
            popup.setItemVisibility(R.id.lookup_web_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.lookup_web_option, android.view.View.GONE);
        }

        // The third lookup option also requires the search support check on the editor to pass.
        if (Evernote.isSearchSupported(editor) && selLen > 0 && selLen < 150)
        {
            popup.setItemVisibility(R.id.lookup_evernote_option, android.view.View.VISIBLE);
        }
        else
        {
            popup.setItemVisibility(R.id.lookup_evernote_option, android.view.View.GONE);
        }
    }

    public void setupPopupBar(PopupWindowHelper popup)
    {
        // Popup clicks go to a fresh PopupBarClickListener.
        popup.setChildClickListener(createPopupListener());
    }

    protected void setUnderline(boolean b)
    {
        // Underline is stored as an int 1 or 0, while bold and italic use boolean properties; the
        // toolbar is refreshed after each change.
        editorView.wordView.setSpanProperties(
                new SingleElementProperties(
                        SpanProperties.UNDERLINE,
                        IntProperty.create(b ? 1 : 0)),
                true);
        editor.refreshToolbar();
    }

    protected void setBold(boolean b)
    {
        editorView.wordView.setSpanProperties(
                new SingleElementProperties(
                        SpanProperties.BOLD,
                        BooleanProperty.fromBoolean(b)),
                true);
        editor.refreshToolbar();
    }

    protected void setItalic(boolean b)
    {
        editorView.wordView.setSpanProperties(
                new SingleElementProperties(
                        SpanProperties.ITALIC,
                        BooleanProperty.fromBoolean(b)),
                true);
        editor.refreshToolbar();
    }

    protected void copy()
    {
        // Copy leaves the document unchanged; cut passes true to delete the copied range
        // afterwards.
        copyOrCut(false);
    }

    protected void cut()
    {
        copyOrCut(true);
    }

    protected void copyOrCut(final boolean refresh)
    {
        final DocumentModel document = editor.document;
        // Copying and cutting are blocked when viewing is blocked (bit 2), while paste checks the
        // editing bit.
        if (document == null || (document.getRunningTaskFlags() & 2) != 0)
            return;

        BoxSelection bs = editorView.wordView.getBoxSelection();
        final int caretPos = editorView.wordView.getSelectedGraphicPos();

        final boolean hasShapeSelected = (bs != null && !bs.isEmpty());
        // Needs either a non-empty box selection or a selected graphic position; with neither,
        // nothing happens.
        if (!hasShapeSelected && caretPos == -1)
        {
            return;
        }

        // Expects never both; if both held, the box selection is used below.
        assert (caretPos != -1) ^ hasShapeSelected;

        final int start;
        final int end;

        if (hasShapeSelected)
        {
            assert editorView.wordView.hasSelection();
            start = editorView.wordView.getSelectionStart();
            end = editorView.wordView.getSelectionEnd();
        }
        else if (caretPos != -1)
        {
            // A selected graphic covers one character, e.g. position 42 gives the range 42 to 43.
            start = caretPos;
            end = start + 1;
        }
        else
        {
            return;
        }

        // Layout pauses before the opener is created; the worker's finally, or the catch below,
        // resumes it.
        editor.pauseLayout();
        final DocumentOpener o = new DocumentOpener(editor);

        try
        {
            o.open();

            // this will free the ui thread
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The range is handed to loadDocument before any deletion, so a cut copies
                        // first and then deletes.
                        editorView.loadDocument(o, start, end);
                        if (refresh)
                        {
                            editorView.resetInputState();
                            // The cut is one step to undo.
                            document.beginUndoGroup();
                            if (caretPos==-1)
                            {
                                editorView.wordView.deleteText(start, end - start);
                            }
                            else
                            {
                                editorView.wordView.deleteText(caretPos, 1);
                            }
                            document.endCommand();
                        }
                    }
                    catch (Throwable e)
                    {
                        ErrorDialogs.showError(editor, e);
                    }
                    finally
                    {
                        o.close();
                        editor.resumeLayout();
                    }
                }
            }.start();
        }
        catch (Throwable e)
        {
            // Starting the work failed, so the opener is closed and layout resumed here instead of
            // in the worker.
            ErrorDialogs.showError(editor, e);
            
            o.close();
            editor.resumeLayout();
        }
    }

    public WordEditor getEditor()
    {
        return editor;
    }

    protected void updateDensity(float density)
    {
        // Sizes scale with dpi over 72: at 160 dpi menuWidthPx is 3200/72 = 44 and touchSlop is
        // 1280/72 = 17, both truncated.
        menuWidthPx =  (int) (20 * density / 72.0);
        touchSlop = (int) (8 * density / 72.0);
    }

    public boolean isInEditMode()
    {
        return editMode;
    }

    boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        final VersionCompatibilityProvider utils =
                VersionCompatibilityUtils.getInstance();

        // Shortcuts run only when the compatibility provider accepts the event; any other key code
        // resets handled to false.
        if (utils.isKeyHandled(event))
        {
            handled = true;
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
                    editor.openFindDialog();
                    break;
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    // Each minus or plus step changes the zoom by 0.1, e.g. 1.0 becomes 0.9;
                    // numpad multiply resets it to 1.
                    final float newZoom = editorView.getZoomFactor() - 0.1f;
                    editorView.setZoom(newZoom);
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    final float newZoom2 = editorView.getZoomFactor() + 0.1f;
                    editorView.setZoom(newZoom2);
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    editorView.wordView.moveToDocumentStart();
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    editorView.wordView.moveToDocumentEnd();
                    break;
                case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                    editorView.setZoom(1f);
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    public void createContextMenu(ContextMenu menu)
    {
        // The input method item is shown only in edit mode; its findItem result is used directly,
        // so the menu resource must contain it.
        editor.getMenuInflater().inflate(R.menu.word_context_menu, menu);

        menu.setHeaderTitle(R.string.context_menu_title);

        android.view.MenuItem kb = menu.findItem(R.id.input_method);
        kb.setVisible(this.editMode);
    }

    public void updateUndoRedoState(Menu menu)
    {
        // A lighter update than prepareOptionsMenu: it touches only the toolbar undo, redo and
        // secondary save items and leaves menuState unchanged.
        if (actionMode != null)
            actionMode.invalidate();

        this.currentMenu = menu;

        final DocumentModel document = editor.document;

        boolean editable = false;
        
        if (document != null)
        {
            // Editing is allowed when bit 1 of the running-task flags is clear.
            editable = (document.getRunningTaskFlags() & 1) == 0;
        }
        
        setMenuItemEnabled
            (menu,
             R.id.undo_button,
             editable && document.canUndo());

        setMenuItemEnabled
            (menu,
             R.id.redo_button,
             editable && document.canRedo());
             
        boolean dataChanged = editor.isSaveEnabled();
        setMenuItemEnabled(menu, R.id.menu_save_secondary, dataChanged);
    }

    /**
     * Set when the empty long press opens the context menu; cleared on the next ACTION_DOWN.
     */
    private boolean contextMenuOpened;

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key releases are not consumed unless a subclass overrides this.
        return false;
    }
    
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Steps run in a fixed order: viewability, context-menu swallow, pinch, pinch tail, subclass,
     * then long-press timing; each of the first four may consume the event and return true.
     */
    public final boolean onTouchEvent(MotionEvent event)
    {
        DocumentModel document = editor.document;
        boolean viewable = false;

        if (document != null)
        {
            viewable = (document.getRunningTaskFlags() & 2) == 0;
        }
        
        // With no document or viewing blocked, every event is consumed and nothing else runs.
        if (!viewable)
        {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            contextMenuOpened = false;
        }
        
        if (contextMenuOpened)
        {
            return true;
        }

        if (scaleDetector != null && scaleDetector.onTouchEvent(event))
        {
            this.scaling = true;

            // A pinch cancels any pending long press.
            if (pendingTask != null)
            {
                pendingTask.cancel();
                pendingTask = null;
            }

            return true;
        }

        if (this.scaling)
        {
            if (event.getAction() == MotionEvent.ACTION_CANCEL 
                    || event.getAction() == MotionEvent.ACTION_UP)
            {
                this.scaling = false;
            }
            
            return true;
        }
        
        
        boolean handled = handleTouchDown(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            editorView.hidePopup();
            View view = editorView.wordView;
            if (!handled)
            {
                // An older pending long press is cancelled before the new one is scheduled.
                if (pendingTask != null)
                {
                    pendingTask.cancel();
                }
    
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
    
                // The hit test picks the task: over text the popup bar, elsewhere the context
                // menu.
                if (editorView.hitTest
                        (
                        (int) event.getX(),
                        (int) event.getY()
                        ))
                {
                    pendingTask = new DelayedTaskRunner(textLongPressTask);
                }
                else
                {
                    pendingTask = new DelayedTaskRunner(emptyLongPressTask);
                }
    
                // The runner fires 1000 ms later on the word view's timer unless it is cancelled
                // first.
                view.getTimer().schedule(pendingTask, 1000L);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (pendingTask != null)
            {
                // Manhattan distance from the touch-down point: down at (100,100) and a move to
                // (110,109) gives 19, which is over the default slop of 16 and cancels.
                int dif = (int)
                    (Math.abs(event.getX() - touchDownX)
                    + Math.abs(event.getY() - touchDownY));
                if (dif > touchSlop)
                {
                    pendingTask.cancel();
                    pendingTask = null;
                }
            }
        }
        else
        {
            // Up, cancel and any other action end the gesture, so a pending long press is
            // cancelled.
            if (pendingTask != null)
            {
                pendingTask.cancel();
                pendingTask = null;
            }
        }

        return handled;
    }

}
