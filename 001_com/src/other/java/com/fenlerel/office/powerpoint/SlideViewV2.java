/*
 * Shows the slides of a presentation one page at a time on top of PagedDocumentView, and adds
 * touch selection of shapes, a popup toolbar, in-place shape editing, pinch zoom and text search.
 * setPresentation wraps the document in SlideDocument, which hands PagedDocumentView page images:
 * first a cached thumbnail, then a bitmap from a background SlideDrawTask, each wrapped in a
 * SlideBitmap. SlideBitmap.drawTile also paints the selection, link and search highlights kept in
 * this view's fields. Touches flow from onTouchEvent through selectShapeAt to the popup, and from
 * there into showShapeEditor, which opens a ResizableShapeViewGroup frame that stays open until
 * closeEditor. ScrollCoordinates converts between touch pixels and unscaled page units from the
 * current scroll and scale, and it is shared with the edit frame. setPresentation must run before
 * touch, editing or search, because it creates the text watcher and the popup that those paths
 * use.
 */
package com.fenlerel.office.powerpoint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.documentLoader.DocumentRenderer;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.pdf.PagedDocumentView;
import com.fenlerel.office.powerpoint.commands.InsertAutoShapeCommand;
import com.fenlerel.office.powerpoint.commands.InsertTextShapeCommand;
import com.fenlerel.office.powerpoint.commands.MoveShapeCommand;
import com.fenlerel.office.powerpoint.drawing.SlideDrawTask;
import com.fenlerel.office.ui.ToolbarPopup;
import com.fenlerel.office.util.BooleanRef;
import com.fenlerel.office.util.DebugFlags;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.ai;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;

/**
 * The view registers itself as the popup's item click listener and as the edit frame's mode
 * listener, and its text watcher reports back to it through addListener, so the callbacks near the
 * end of the class arrive from those objects.
 */
public class SlideViewV2 extends PagedDocumentView implements View.OnClickListener, ResizableShapeViewGroup.ModeListener, SlideViewController.ScaleChangeListener
{

    private SlideDocument slideRenderer;
    /**
     * Slide under the last accepted touch. selectShapeAt sets it, and the popup's move items in
     * onClick act on this slide, so they keep working on the slide where the shape was picked.
     */
    private aj _slide;

    /**
     * Shape that holds the current match. Its bpH/bpI range is what drawTile highlights and what
     * searchText resumes from; null means there is no match to show.
     */
    private at searchResult;
    /**
     * True when the matched shape's auB() is of type r. Such matches are not painted by drawTile
     * and are handed to presenter.saveAs instead.
     */
    private Boolean searchResultIsLink;
    // Index path of the current search match: slide index, then shape index on each group level
    private IntArrayList searchPath;
    /**
     * Set after a search finds something and cleared when one finds nothing. It lets searchText
     * retry once from the first shape of the current slide after a miss.
     */
    private boolean searchActive;
    private String lastSearchText;
    /**
     * One-shot flag, set only when fitMode is 0. drawTile clears it after bringing the match into
     * view, so a later redraw does not scroll again.
     */
    private boolean scrollToSearchResult;

    /**
     * Created in setPresentation and shared with every text editor, which use it to commit, to
     * check dirty state and to serve outline menu items. Many methods here call it without a null
     * check, so setPresentation must come first.
     */
    private ShapeTextWatcher textFormatter;
    /**
     * Non-null exactly while a shape editor is open. Scroll ranges, touch routing and closing all
     * branch on it.
     */
    private ResizableShapeViewGroup editFrame;

    /**
     * Set only for shapes edited as text (SlideEditText or SlideEditAutoShape). It is null for
     * shapes shown as a thumbnail, and then the text menu queries all answer false.
     */
    private SlideViewController activeEditor = null;
    private w editShape;
    /**
     * Thumbnail child added to the edit frame when a shape is edited without a text editor;
     * closeEditor removes it from the frame.
     */
    private ShapeThumbnailView autoShapeView = null;

    /**
     * Kept from insertTextShape until the editor closes, so that closeEditor can compare it with
     * _slideShow.bwA().
     */
    private InsertTextShapeCommand insertTextCommand;

    private boolean touchEnabled = true;

    /**
     * Shape picked by the last touch down. It drives the highlight, the popup items and long-press
     * editing.
     */
    private w selectedShape;
    /**
     * In page units, taken from the shape's asn(). drawTile scales it and rotates it by the
     * shape's rotation around its centre.
     */
    private RectF highlightRect;
    /**
     * Non-null when the touch hit a click action on the selected shape. It replaces the rectangle
     * highlight and decides which link and media items the popup shows.
     */
    private ClickActionHelper.HitTarget hyperlinkInfo;

    private OnModeChangedListener modeListener;
    private OnTouchEventListener touchListener;
    private CommandListener commandListener;

    /**
     * Holds the fitMode value in effect when the editor opened; closeEditor writes it back,
     * because onSizeChanged sets fitMode to 0 while editing.
     */
    private int savedSlideIdx;

    /**
     * Shared with the edit frame through setup and getCoordinatesCalculator, so both convert touch
     * and page positions with the same scroll and scale.
     */
    private ScrollCoordinates coordinates;

    private ToolbarPopup popupMenu;
    PopupDismissListener popupListener;

    /**
     * Gives a fast first image for a page. closeEditor invalidates the current slide in it, so an
     * edited slide is not shown from a stale thumbnail.
     */
    private ThumbnailCache pageCache;
    PowerPointViewer viewer;
    public static String TAG = "SlideViewV2";

    /**
     * Filtering paint, used only when a tile is drawn at a scale other than the one its bitmap was
     * rendered at.
     */
    Paint bitmapPaint;

    /**
     * Held weakly so the toast can be collected. showNotFoundToast reuses it while it is alive, so
     * repeated misses show one toast instead of a queue of them.
     */
    WeakReference<Toast> notFoundToast;

    /**
     * Hit tester that is given _slide on every touch down; it is reset when the popup is dismissed
     * or a shape is removed.
     */
    private ShapeHitFinder shapeFinder;

    /**
     * Position of the last down event, compared against touch slop on later moves in onTouchEvent.
     */
    float touchDownX;
    float touchDownY;

    /**
     * Called by the edit frame when it leaves edit mode, so the mode listener can redraw its
     * controls.
     */
    @Override
    public void onEditModeExited()
    {
        modeListener.onModeRefresh();
    }

    /**
     * Passed to ClickActionHelper.performClickAction from onClick to turn a shape's click action
     * into page changes. onSlideJump receives a 1-based number, so 3 shows page index 2. The
     * callbacks that jump to an end page check the page count first, so showPage is never asked
     * for an index in an empty show.
     */
    ClickActionHelper.ClickActionListener hyperlinkListener = new ClickActionHelper.ClickActionListener()
    {
        @Override
        public void onNextSlide()
        {
            nextPage();
        }

        @Override
        public void onSlideJump(int idx)
        {
            showPage(idx - 1);
        }

        @Override
        public void onNoAction()
        {
            previousPage();
        }

        @Override
        public void onFirstSlide()
        {
            if (slideRenderer.pages() != 0)
            {
                showPage(slideRenderer.pages() - 1);
            }
        }

        @Override
        public void onPreviousSlide()
        {
            if (slideRenderer.pages() != 0)
            {
                showPage(0);
            }
        }
    };

    public void setOnModeChangedListener(SlideViewV2.OnModeChangedListener listener)
    {
        modeListener = listener;
    }

    public void setOnTouchEventListener(SlideViewV2.OnTouchEventListener listener)
    {
        touchListener = listener;
    }

    public void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    /**
     * When false, selectShapeAt ignores touch downs, so no shape is selected, highlighted or
     * offered in the popup.
     */
    void setTouchEnabled(boolean value)
    {
        touchEnabled = value;
    }

    /**
     * On dismissal it resets the hit tester and removes the selection and link highlights, so
     * nothing stays marked after the toolbar goes away.
     */
    private class PopupDismissListener implements ToolbarPopup.OnDismissListener
    {
        public void onPopupDismissed()
        {
            shapeFinder.reset();
            clearHighlights();
        }
    }

    /**
     * Only creates helpers that need no document. The text watcher, the popup and the slide
     * renderer are created later in setPresentation.
     */
    public SlideViewV2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        shapeFinder = new ShapeHitFinder();
        popupListener = new PopupDismissListener();
        searchResult = null;
        searchResultIsLink = false;
        searchPath = new IntArrayList();
        scrollToSearchResult = false;
        coordinates = new ScrollCoordinates();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        notFoundToast = null;
    }

    /**
     * Keys the base view does not consume switch an open frame into edit mode and are forwarded to
     * the text editor. The method still returns false in that case, so the key also stays
     * available to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean handled = super.onKeyDown(keyCode, keyEvent);
        if (handled)
            return true;
        if (editFrame != null)
        {
            editFrame.enterEditMode();
        }
        if (activeEditor != null)
        {
            activeEditor.onKeyDown(keyCode, keyEvent);
        }
        return false;
    }

    /**
     * An open frame may reach beyond the page, so its hidden top and bottom margins are added to
     * the range. For example, a 1000 px range with 40 px hidden above and 60 px below gives 1100
     * px.
     */
    @Override
    protected float getVerticalScrollRange(float scale)
    {
        float range = super.getVerticalScrollRange(scale);
        if (editFrame != null)
        {
            range += editFrame.getInvisibleTop() + editFrame.getInvisibleBottom();
        }
        return range;
    }

    /**
     * Same widening as the vertical range, using the frame's hidden left and right margins.
     */
    @Override
    protected float getHorizontalScrollRange(float scale)
    {
        float range = super.getHorizontalScrollRange(scale);
        if (editFrame != null)
        {
            range += editFrame.getInvisibleLeft() + editFrame.getInvisibleRight();
        }
        return range;
    }

    /**
     * Moving the leftmost scroll back by the frame's hidden left margin lets the view scroll into
     * negative x. With a base of 0 and 50 px hidden, the leftmost scroll becomes -50.
     */
    @Override
    protected int getLeftMostScroll()
    {
        if (editFrame != null)
        {
            return super.getLeftMostScroll() - editFrame.getInvisibleLeft();
        }
        return super.getLeftMostScroll();
    }

    /**
     * Same as getLeftMostScroll, but for the top edge and the frame's hidden top margin.
     */
    @Override
    protected int getTopMostScroll()
    {
        if (editFrame != null)
        {
            return super.getTopMostScroll() - editFrame.getInvisibleTop();
        }
        return super.getTopMostScroll();
    }

    /**
     * Tears down the open editor in a fixed order: tell the mode listener, commit pending text or
     * frame changes, drop the slide's thumbnail, detach the thumbnail child, show the shape again,
     * exit edit mode, restore fitMode, then redraw. Edits are committed before the cache is
     * invalidated so the next render includes them. editShape and highlights are cleared even when
     * no frame is open.
     */
    private void closeEditor()
    {
        clearHighlights();
        editShape = null;
        if (editFrame == null)
        {
            return;
        }
        modeListener.updateModeState(false, false);
        modeListener.setModeFlag(false);
        modeListener.onModeRefresh();

        // A text editor commits through the text watcher; otherwise the frame pushes its own
        // geometry changes through notifyBeforeUpdate. Commit failures are reported, and the close
        // carries on.
        if (activeEditor != null)
        {
            try
            {
                textFormatter.commitPendingUpdate();
            }
            catch (IOException e)
            {
                ExceptionReporter.report((Activity) getContext(), e);
            }
        }
        else
        {
            editFrame.notifyBeforeUpdate();
        }
        pageCache.invalidateSlide(getSlideIdx());
        if (autoShapeView != null)
        {
            editFrame.removeView(autoShapeView);
            autoShapeView = null;
        }
        // showShapeEditor hid the shape so the slide rendered without it under the frame; it has
        // to be made visible again before the frame is dropped.
        SlideViewV2.this.editFrame.getShape().setVisible(true);
        editFrame.exitEditMode();
        editFrame = null;
        activeEditor = null;
        textFormatter.clear();
        onEditEnded();
        // Restores the fit mode saved in showShapeEditor and applies it without animation.
        fitMode = savedSlideIdx;
        applyFitMode(false, false);
        // When the inserted-text command is still what bwA() returns, bwB() is called and the
        // method returns before refreshPages. Any other leftover command is just forgotten.
        // onEditFinished(true) clears the field beforehand, so that path skips this branch.
        if (insertTextCommand != null)
        {
            if (insertTextCommand == slideRenderer._slideShow.bwA())
            {
                try
                {
                    slideRenderer._slideShow.bwB();
                }
                catch (IOException e)
                {
                    ExceptionReporter.report(viewer, e);
                }
                insertTextCommand = null;
                return;
            }
            else
            {
                insertTextCommand = null;
            }
        }
        // Re-renders the pages and re-applies the current scroll, which pulls it back into the
        // range that shrank once editFrame became null.
        refreshPages();
        scrollToPosition(getScrollX(), getScrollY());
    }

    /**
     * Reports whether the text watcher is dirty or the frame has changes. It commits nothing;
     * saveEdits does that.
     */
    public boolean commitChanges()
    {
        boolean changed = false;
        if (activeEditor != null)
        {
            changed |= textFormatter.isDirty();
        }
        if (editFrame != null)
        {
            changed |= editFrame.hasChanges();
        }
        return changed;
    }

    /**
     * Resets the text editor view and marks the watcher clean, then redraws the frame; the editor
     * stays open.
     */
    public void stopEditing()
    {
        if (activeEditor != null)
        {
            activeEditor.resetView();
            textFormatter.setDirty(false);
        }
        if (editFrame != null)
        {
            editFrame.refresh();
        }
    }

    /**
     * Uses the same commit path as closeEditor but leaves the editor open. Failures are reported
     * and not rethrown.
     */
    public void saveEdits()
    {
        if (activeEditor != null)
        {
            try
            {
                textFormatter.commitPendingUpdate();
            }
            catch (IOException e)
            {
                ExceptionReporter.report((Activity) getContext(), e);
            }
        }
        else if (editFrame != null)
        {
            editFrame.notifyBeforeUpdate();
        }
    }

    public void addTextMenuItems(Menu menu)
    {
        if (activeEditor != null)
        {
            textFormatter.addOutlineMenuItems(menu);
        }
    }

    /**
     * Always clears highlights; returns true only when a frame was open and has now been closed.
     */
    public boolean closeEditorIfOpen()
    {
        clearHighlights();
        if (editFrame != null)
        {
            closeEditor();
            return true;
        }
        return false;
    }

    /**
     * Hit-tests a touch down, updates the selection and highlight, and sets up the popup items to
     * match the picked shape. It returns true only when a shape was picked.
     */
    private boolean selectShapeAt(MotionEvent e)
    {
        boolean handled = false;
        // With editing disabled nothing is selectable, and the popup items are left as they were.
        if (com.fenlerel.AdSettings.isEditingDisabled())
            return handled;
        selectedShape = null;
        //disable all menu buttons and let them be shown if selected shape requires them
        if (popupMenu != null)
        {
            popupMenu.setItemVisibility(AppResources.IdRes.popup_edit, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_edit_properties, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_open_link, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_play, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_pause, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_stop, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_move_to_bottom, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_move_down, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_move_up, View.GONE);
            popupMenu.setItemVisibility(AppResources.IdRes.popup_move_to_top, View.GONE);
        }
        // Bails out when touch is disabled, setPresentation has not run (no text watcher),
        // getHOffset() is non-zero, or there are no slides. selectedShape has already been cleared
        // by this point.
        if (!touchEnabled || textFormatter == null || getHOffset() != 0 || slideRenderer == null
            || slideRenderer.getSlides().length == 0)
            return handled;

        int slideIdx = slideRenderer.getCurrentPageIdx();

        if (slideIdx < slideRenderer.getSlides().length)
        {
            _slide = slideRenderer.getSlides()[slideIdx];
            shapeFinder.setSlide(_slide);
            // Converts the touch into page units; a negative value means the touch lies left of or
            // above the page, so there is nothing to hit.
            float x = coordinates.toViewX(e.getX());
            if (x < 0)
                return handled;
            float y = coordinates.toViewY(e.getY());
            if (y < 0)
                return handled;

            // From here the popup must exist, since its items are changed without a null check.
            selectedShape = shapeFinder.pickShape(x, y);
            if (selectedShape != null)
            {
                popupMenu.setItemVisibility(AppResources.IdRes.popup_move_to_bottom, View.VISIBLE);
                popupMenu.setItemVisibility(AppResources.IdRes.popup_move_down, View.VISIBLE);
                popupMenu.setItemVisibility(AppResources.IdRes.popup_move_up, View.VISIBLE);
                popupMenu.setItemVisibility(AppResources.IdRes.popup_move_to_top, View.VISIBLE);
                // The move-down items are disabled when the shape is already at the bottom of the
                // slide's order, and the move-up items when it is at the top.
                if (ShapeMover.isBottom(selectedShape, _slide))
                {
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_bottom, false);
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_down, false);
                }
                else
                {
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_bottom, true);
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_down, true);
                }
                if (ShapeMover.isTop(selectedShape, _slide))
                {
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_up, false);
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_top, false);
                }
                else
                {
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_up, true);
                    popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_top, true);
                }
                popupMenu.setItemVisibility(AppResources.IdRes.popup_edit, View.VISIBLE);
                // Only shapes of type ai offer the properties item, which onClick hands to the
                // command listener.
                if(selectedShape instanceof ai) {
                    popupMenu.setItemVisibility(AppResources.IdRes.popup_edit_properties, View.VISIBLE);
                }
                // A hit on a click action switches the popup to media or link items and suppresses
                // the rectangle highlight in favour of the link path. States 1 and 3 offer play,
                // state 2 offers stop and pause, and any other value offers open link.
                hyperlinkInfo = hitTestHyperlink(e, slideIdx);
                if (hyperlinkInfo != null)
                {
                    switch (ClickActionHelper.getMediaState(hyperlinkInfo, selectedShape))
                    {
                        case 1:
                            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_play, View.VISIBLE);
                            break;
                        case 2:
                            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_stop, View.VISIBLE);
                            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_pause, View.VISIBLE);
                            break;
                        case 3:
                            popupMenu.setItemVisibility(AppResources.IdRes.popup_hyperlink_play, View.VISIBLE);
                            break;
                        default:
                            popupMenu.setItemVisibility(AppResources.IdRes.popup_open_link, View.VISIBLE);
                            break;
                    }
                    highlightRect = null;
                }
                else
                {
                    setHighlightFromShape(selectedShape);
                    hyperlinkInfo = null;
                }
                // Only moves a popup that is already showing. A hidden popup first appears on
                // ACTION_UP in onTouchEvent.
                if (popupMenu.isShown())
                {
                    showPopupAt(e);
                }
                invalidate();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Passes ClickActionHelper the touch relative to the shape's top-left corner in view pixels.
     * Example: a shape left edge of 100 page units at scale 2 with scrollX 50 maps to 150 px, so a
     * touch at x 170 is 20 px into the shape.
     */
    private ClickActionHelper.HitTarget hitTestHyperlink(MotionEvent ev, int slideIdx)
    {
        RectF shapeRect = selectedShape.asn();
        float shapeOffsetX = coordinates.toSlideX(shapeRect.left);
        float shapeOffsetY = coordinates.toSlideY(shapeRect.top);
        return ClickActionHelper.hitTestShape(ev.getX() - shapeOffsetX, ev.getY() - shapeOffsetY, selectedShape, slideIdx, getZoomScale());
    }

    /**
     * Keeps the shape's own asn() rectangle in page units; drawTile applies the scale and rotation
     * when painting.
     */
    private void setHighlightFromShape(w shape)
    {
        RectF shapeBounds = shape.asn();
        highlightRect = shapeBounds;
    }

    /**
     * Creates a text shape on the current page, passes the command to _slideShow.c, and opens it
     * in the editor with animation. The command is kept so closeEditor can tell whether it is
     * still the one reported by bwA(). A failure in c is reported, and the editor opens anyway.
     */
    public void insertTextShape()
    {
        int pageIdx = slideRenderer.getCurrentPageIdx();
        insertTextCommand = new InsertTextShapeCommand();
        w shape = insertTextCommand.insertTextShape(pageIdx, slideRenderer._slideShow);
        try
        {
            slideRenderer._slideShow.c(insertTextCommand);
        }
        catch (IOException e)
        {
            ExceptionReporter.report(viewer, e);
        }
        showShapeEditorSafe(shape, true);
    }

    /**
     * Same flow as insertTextShape for an auto shape of the given type. The command is not kept,
     * so closeEditor does no special handling for it.
     */
    public void insertAutoShape(int autoShapeType)
    {
        int pageIdx = slideRenderer.getCurrentPageIdx();
        InsertAutoShapeCommand command = new InsertAutoShapeCommand();
        w shape = command.insertShape(pageIdx, slideRenderer._slideShow, autoShapeType);
        try
        {
            slideRenderer._slideShow.c(command);
        }
        catch (IOException e)
        {
            ExceptionReporter.report(viewer, e);
        }
        showShapeEditorSafe(shape, true);
    }

    /**
     * Opens the edit frame around a shape. The shape's type picks the child: a text editor, a
     * reused auto-shape editor, or a thumbnail. It returns false, with editFrame cleared, for
     * non-editable or unsupported shapes. On success the shape is hidden on the slide, the pages
     * are re-rendered and the current fitMode is saved.
     */
    public boolean showShapeEditor(w shape, boolean animateModeChange)
    {
        editShape = shape;

        //close the current shape editor if open
        closeEditorIfOpen();
        int pageIdx = slideRenderer.getCurrentPageIdx();

        // The frame is looked up in the parent view, so this view must sit inside a layout that
        // contains pp_slide_view_frame_layout.
        View containerView = (View) getParent();
        editFrame = (ResizableShapeViewGroup) containerView.findViewById(AppResources.IdRes.pp_slide_view_frame_layout);
        if (shape instanceof org.apache.poi.hslf.model.a_2)
        {
            View child;
            org.apache.poi.hslf.model.a_2 autoShape = (org.apache.poi.hslf.model.a_2) shape;
            if (!autoShape.isEditable())
            {
                editFrame = null;
                return false;
            }

            // Auto shapes whose bpV() is null are shown as a thumbnail without a text editor; the
            // others get the layout's SlideEditAutoShape bound to the shared text watcher.
            if (autoShape.bpV() == null)
            {
                autoShapeView = new ShapeThumbnailView(getContext(), shape, getZoomScale(), pageIdx);
                child = autoShapeView;
                editFrame.addView(autoShapeView);
            }
            else
            {
                SlideEditAutoShape iv = (SlideEditAutoShape) editFrame.findViewById(AppResources.IdRes.pp_slide_edit_auto);
                iv.setTextFormatter(textFormatter);
                iv.setShape(autoShape, pageIdx);
                iv.setScale(getZoomScale());
                iv.resetView();
                iv.setVisibility(View.VISIBLE);
                activeEditor = iv;
                child = iv;
            }
            editFrame.setup(getContext(), child, autoShape, coordinates, slideRenderer, this);
            textFormatter.bindFrame(editFrame);
        }
        else if (shape instanceof at)
        {
            at textShape = (at) shape;
            if (!textShape.isEditable())
            {
                editFrame = null;
                return false;
            }
            SlideEditText iv = (SlideEditText) editFrame.findViewById(AppResources.IdRes.pp_slide_edit_text);
            iv.setTextFormatter(textFormatter);
            iv.setShape(textShape, pageIdx);
            iv.setScale(getZoomScale());
            iv.resetView();
            iv.setVisibility(View.VISIBLE);
            activeEditor = iv;
            editFrame.setup(getContext(), iv, textShape, coordinates, slideRenderer, this);
            textFormatter.bindFrame(editFrame);
        } else if(shape instanceof ai || shape instanceof org.apache.poi.hslf.model.z) {
            autoShapeView = new ShapeThumbnailView(getContext(), shape, getZoomScale(), pageIdx);
            editFrame.addView(autoShapeView);
            editFrame.setup(getContext(), autoShapeView, shape, coordinates, slideRenderer, this);
        } else {
            editFrame = null;
            return false;
        }
        editFrame.setModeListener(this);
        onEditStarted();
        // Hiding the shape and re-rendering makes the slide bitmap omit it, so only the live copy
        // inside the frame is visible.
        shape.setVisible(false);
        refreshPages();
        // The second argument tells the listener whether text editing tools apply. The animated
        // mode flag is only raised when the caller asks for it, which the long-press path does
        // not.
        modeListener.updateModeState(true, activeEditor != null);
        if (animateModeChange)
        {
            modeListener.setModeFlag(true);
            modeListener.onModeRefresh();
        }
        savedSlideIdx = fitMode;
        return true;
    }

    /**
     * Applies the new scale to the base view at once. The coordinate and editor updates are posted
     * to the UI thread's queue, so they run after the current pass. setInScaleMode(false) ends the
     * scale mode that applyZoom started.
     */
    protected void setZoomScaleDeferred(final float newScale)
    {
        updateZoomScale(newScale);

        post(new Runnable()
        {
            @Override
            public void run()
            {
                coordinates.setScale(newScale);
                if (editFrame != null)
                {
                    editFrame.refresh();
                }
                if (activeEditor != null)
                {
                    activeEditor.setScale(newScale);
                    activeEditor.setInScaleMode(false);
                    activeEditor.requestLayout();
                }
            }
        });
    }

    /**
     * Converts the editor's current position from editor-view coordinates into scrolled content
     * coordinates. When it is not entirely inside the visible rectangle, it scrolls so the
     * editor's top-left corner lands at the centre of the view. Example: a 600x800 view and the
     * editor at content (900, 1500) give a scroll to (600, 1100). It returns true only when it
     * scrolled.
     */
    private boolean scrollToEditorIfNeeded()
    {
        if (activeEditor != null)
        {
            RectF currentPos = activeEditor.getCurrentPosition();
            if (currentPos != null)
            {
                // Get the view rect in coordinates of the SlideView
                RectF viewRect = new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth() - 0,
                        getScrollY() + getHeight() - 0);

                // Get the editor  rect in the same coordinate system
                currentPos.offset(viewRect.left + activeEditor.getView().getLeft(),
                        viewRect.top + activeEditor.getView().getTop());

                // RectF.contains needs full containment, so an editor that is only partly visible
                // also triggers the scroll.
                if (!viewRect.contains(currentPos))
                {
                    // If the editor needs to be scrolled to (it's located outside viewRect), scroll to it
                    scrollToPosition((int) (currentPos.left - viewRect.width() / 2), (int) (currentPos.top - viewRect.height() / 2));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While a text editor is open, a size change keeps the editor in view instead of running the
     * base layout. It tries scrolling to the editor in edit mode, and otherwise re-applies the fit
     * mode. The early return for a missing position skips the scale and layout notifications at
     * the end.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        if ((editFrame != null) && (activeEditor != null) && (activeEditor.getView() != null))
        {
            if (activeEditor.getCurrentPosition() == null)
            {
                applyFitMode(false, editFrame.isInEditMode2());

                return;
            }

            // In edit mode, scroll to the editor first if it is out of view
            boolean handled = editFrame.isInEditMode2() ? scrollToEditorIfNeeded() : false;

            if (!handled)
            {
                applyFitMode(false, editFrame.isInEditMode2());
            }

            // fitMode is zeroed while editing; closeEditor restores the value saved in
            // savedSlideIdx.
            fitMode = 0;
        }
        else
        {
            super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        }
        coordinates.notifyListener();
        modeListener.onLayoutChanged();
    }

    /**
     * Zooms so the content point under the focus stays under it, and centres an axis whose content
     * fits the view. Example: scrollX 100, focusX 200, zoom 1 to 2: the point at 300 moves to 600,
     * so the new scrollX is 600-200 = 400, clamped to the allowed range.
     */
    protected void zoomAround(float toScale, float fromScale, float focusX, float focusY)
    {
        float newScrollX, newScrollY;
        final int sx = getScrollX();
        final int sy = getScrollY();
        if (getHorizontalScrollRange(toScale) <= getWidth())
        {
            newScrollX = getCenteredScrollX(toScale);
        } else {
            newScrollX = ( (float)sx + focusX ) * toScale / fromScale - focusX;
            if (newScrollX < getLeftMostScroll())
            {
                newScrollX = getLeftMostScroll();
            } else if (newScrollX > getHorizontalScrollRange(toScale) - getWidth())
            {
                newScrollX = getHorizontalScrollRange(toScale) - getWidth();
            }
        }
        if (getVerticalScrollRange(toScale) <= getHeight())
        {
            newScrollY = getCenteredScrollY(toScale);
        } else {
            newScrollY = ( (float)sy + focusY ) * toScale / fromScale - focusY;
            if (newScrollY < getTopMostScroll())
            {
                newScrollY = getTopMostScroll();
            } else if (newScrollY > getVerticalScrollRange(toScale) - getHeight())
            {
                newScrollY = getVerticalScrollRange(toScale) - getHeight();
            }
        }
        // Rounds to the nearest pixel by adding 0.5 before truncation; this holds for the
        // non-negative positions the clamping mostly produces.
        int newSx = (int) (newScrollX + 0.5);
        int newSy = (int) (newScrollY + 0.5);
        // updateZoomScale is called here only when the scroll position does not change; otherwise
        // scrollTo is called, which also dismisses the popup and highlights.
        if (getScrollX() == newSx && getScrollY() == newSy)
        {
            updateZoomScale(toScale);
        } else
        {
            scrollTo(newSx, newSy);
        }
        if (viewChangeListener != null)
        {
            viewChangeListener.onViewChanged(this);
        }
    }

    /**
     * Each zoom step closes the popup and highlights, zooms around the centre, and then updates
     * the edit frame and text editor.
     */
    protected void applyZoom(float toScale, float fromScale, float centerX, float centerY)
    {
        dismissPopup();
        clearHighlights();
        zoomAround(toScale, fromScale, centerX, centerY);

        // The coordinates get the old scale while the frame records its state and the new scale
        // before it refreshes, so the frame reads its current geometry at the scale it was laid
        // out with and re-lays out at the new one.
        if (editFrame != null)
        {
            coordinates.setScale(fromScale);
            editFrame.notifyBeforeUpdate();
            coordinates.setScale(toScale);
            editFrame.refresh();
        }
        if (activeEditor != null)
        {
            // The text editor stays in scale mode until setZoomScaleDeferred turns it off.
            activeEditor.setInScaleMode(true);
            activeEditor.setScale(toScale);
        }
        coordinates.setScale(toScale);
        coordinates.notifyListener();
    }

    /**
     * The frame is moved by the opposite of the scroll delta so it tracks the slide. Scrolling
     * from 0 to 30 shifts the frame by -30.
     */
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop)
    {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (editFrame != null)
        {
            editFrame.scrollBy(oldLeft - left, oldTop - top);
        }
        coordinates.notifyListener();
    }

    /**
     * Wires the view to a presentation: page renderer, text watcher, popup toolbar and edit frame.
     * The parent must contain the frame layout, and viewer must supply the host activity. The
     * frame is hidden when editing is disabled.
     */
    public void setPresentation(org.apache.poi.hslf.b.j ppt, ThumbnailCache cache, PowerPointViewer viewer)
    {
        pageCache = cache;
        this.viewer = viewer;
        if (ppt != null)
            slideRenderer = new SlideDocument(ppt);
        else
            slideRenderer = null;
        setDocument(slideRenderer);
        textFormatter = new ShapeTextWatcher(slideRenderer.getDocument(), viewer);
        textFormatter.setViewer(viewer);
        textFormatter.addListener(this);
        VersionCompatibilityUtils.getInstance().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
        popupMenu = new ToolbarPopup(AppResources.LayoutIds.pp_toolbar_popup, viewer.getHostActivity());
        popupMenu.setOnItemClickListener(this);
        popupMenu.setOnDismissListener(popupListener);
        ResizableShapeViewGroup edf = (ResizableShapeViewGroup) ((View) getParent()).findViewById(AppResources.IdRes.pp_slide_view_frame_layout);
        edf.setParent(this);
        if (com.fenlerel.AdSettings.isEditingDisabled())
            edf.setVisibility(View.GONE);
    }

    /**
     * Drops the document and cache. Afterwards getSlideIdx and getSlideCount return 0,
     * selectShapeAt ignores touches, and searchSlides finds nothing.
     */
    public void close()
    {
        pageCache = null;
        slideRenderer = null;
    }

    /**
     * Menu items and the outline queries below are served by the text watcher only while a text
     * editor is open; otherwise they report false.
     */
    public boolean onMenuItemSelected(int itemId)
    {
        return activeEditor == null ? false : textFormatter.onMenuItemSelected(itemId);
    }

    public boolean canPromote()
    {
        return activeEditor == null ? false : textFormatter.canPromote();
    }

    public boolean canDemote()
    {
        return activeEditor == null ? false : textFormatter.canDemote();
    }

    public boolean canMoveUp()
    {
        return activeEditor == null ? false : textFormatter.canMoveUp();
    }

    public boolean canMoveDown()
    {
        return activeEditor == null ? false : textFormatter.canMoveDown();
    }

    /**
     * Returns 0 when no presentation is set, so callers need no null check.
     */
    public int getSlideIdx()
    {
        return slideRenderer != null ? slideRenderer.getCurrentPageIdx() : 0;
    }

    public int getSlideCount()
    {
        return slideRenderer != null ? slideRenderer.pages() : 0;
    }

    /**
     * Adapts the slide show to PagedDocumentView. It serves page size and page count, and supplies
     * page images: a cached thumbnail first, then a freshly rendered bitmap from at most one
     * SlideDrawTask at a time. Calls that arrive while a task runs are folded into one reload when
     * it finishes. The loading and render callbacks are synchronized on this object.
     */
    class SlideDocument implements DocumentRenderer, PagedDocumentView.Document
    {
        org.apache.poi.hslf.b.j _slideShow;
        int currentPage;
        private SlideSource renderer;
        private SlideDrawTask renderTask;
        /**
         * Set by goToPage so the cached thumbnail is offered once per page change, before the full
         * render arrives.
         */
        private boolean needsRender = true;
        /**
         * Records that a load was asked for while a task was running; each render callback
         * reissues the load at the current zoom when it is set.
         */
        private boolean pendingLoad;

        SlideDocument(org.apache.poi.hslf.b.j slideShow)
        {
            _slideShow = slideShow;
            renderer = new SlideNameSource(_slideShow, getContext());
        }

        public org.apache.poi.hslf.b.j getDocument()
        {
            return _slideShow;
        }

        /**
         * Returns the array from arc() as-is; selectShapeAt indexes it by the current page.
         */
        public aj[] getSlides()
        {
            return _slideShow.arc();

        }

        public int pages()
        {
            return _slideShow.bwi();
        }

        public int getCurrentPageIdx()
        {
            return currentPage;
        }

        /**
         * Records the page, re-arms the thumbnail preview and starts loading at once.
         */
        public void goToPage(int pageIdx)
        {
            Log.d(TAG, "load Page" + " " + pageIdx);
            currentPage = pageIdx;
            needsRender = true;
            loadCurrentPage();
        }

        /**
         * Always renders the whole current page. The fragment coordinates are not used, and the
         * returned rectangle is the full page size from bwq(). The zoom only reaches a newly
         * started task.
         */
        public synchronized Rect loadPageFragment(int left, int top, int width, int height, float zoom)
        {
            final int pageIdx = currentPage;
            Log.d(TAG, "loadPageFragment" + " " + pageIdx + " scale " + zoom);
            if (pageCache != null)
            {
                if (needsRender)
                {
                    Bitmap cachedSlide = pageCache.getThumbnail(pageIdx);
                    if (cachedSlide != null)
                    {
                        float scaleCurr = pageCache.getScale();
                        // false keeps the tile from recycling a bitmap that belongs to the cache.
                        SlideBitmap tile = new SlideBitmap(cachedSlide, scaleCurr, false, pageIdx);
                        setPageImage(pageIdx, tile);
                        needsRender = false;
                    }
                }
            }
            Point s = _slideShow.bwq();
            // Only one task runs at a time. A request during a render just sets pendingLoad, and
            // the callback reissues the load at the zoom current at that moment.
            if (renderTask != null)
            {
                pendingLoad = true;
            }
            else
            {
                pendingLoad = false;
                int options = ShapeRenderer.MODE_ALTERNATE;
                renderTask = new SlideDrawTask(PowerPointResources.getInstance(), _slideShow,
                        renderer, pageIdx, zoom, this, null, 10, options);

                renderTask.enqueue();
            }
            return new Rect(0, 0, (int) s.x, (int) s.y);
        }

        public float getPageHeight()
        {
            Point s = _slideShow.bwq();
            return s.y;
        }

        public float getPageWidth()
        {
            Point s = _slideShow.bwq();
            return s.x;
        }

        @Override
        public void onPageChanged(int pageIdx)
        {

        }

        /**
         * Publishes the rendered bitmap for the page the task drew, which may differ from
         * currentPage if the page changed meanwhile. A pending load is restarted before the image
         * is published.
         */
        @Override
        public synchronized void onRenderComplete()
        {
            if (renderTask != null)
            {
                int pageIdx = renderTask.getSlideIdx();
                // true: this tile owns the rendered bitmap and recycles it on release.
                SlideBitmap tile = new SlideBitmap(
                        renderTask.getBitmap(), renderTask.getScale(), true, pageIdx);
                renderTask = null;
                if (pendingLoad)
                {
                    Log.d(TAG, "pending load");
                    loadPageFragment(0, 0, 0, 0, getZoomScale());
                }
                Log.d(TAG, "finished loading");
                setPageImage(pageIdx, tile);
            }
        }

        /**
         * A pending load is retried and the error is dropped. Otherwise the error is reported,
         * which needs the view's context to be a PowerpointActivity.
         */
        @Override
        public synchronized void onRenderError(Throwable t)
        {
            if (DebugFlags.DEBUG)
            {
                t.printStackTrace();
            }
            renderTask = null;
            if (pendingLoad)
            {
                loadPageFragment(0, 0, 0, 0, getZoomScale());
            }
            else
            {
                PowerpointActivity activity = (PowerpointActivity) getContext();
                ExceptionReporter.report(activity, t, activity.getFileName(), activity.getFilePath());
            }
        }

        /**
         * Clears the finished task and, if a load was queued meanwhile, starts it.
         */
        @Override
        public synchronized void onRenderCancelled()
        {
            Log.d(TAG, "canceled");
            renderTask = null;
            if (pendingLoad)
            {
                Log.d(TAG, "canceled pending load");
                loadPageFragment(0, 0, 0, 0, getZoomScale());
            }
        }
    }

    /**
     * One page image, remembering the scale it was rendered at. It stretches to the requested
     * scale when drawn, and owns its bitmap only when recycleOnRelease is set.
     */
    class SlideBitmap implements PagedDocumentView.PageImage
    {
        int pageIndex;
        Bitmap bitmap;
        float bitmapScale;
        boolean recycleOnRelease;

        SlideBitmap(Bitmap bmp, float scale, boolean recycle, int page)
        {
            bitmap = bmp;
            bitmapScale = scale;
            recycleOnRelease = recycle;
            pageIndex = page;
        }

        /**
         * Draws the bitmap scaled by scale/bitmapScale. Example: an 800x600 bitmap rendered at 0.5
         * and drawn at 1 fills 1600x1200 from (x, y). It then paints the link path, the selection
         * rectangle and the search match in page units, scaled around the tile origin. Skips
         * everything once the bitmap has been released.
         */
        public synchronized void drawTile(Canvas c, float x, float y, float scale)
        {
            if ((bitmap == null) || bitmap.isRecycled())
                return;
            final int bw = bitmap.getWidth();
            final int bh = bitmap.getHeight();
            final float relativeScale = scale / bitmapScale;
            final Rect src = new Rect(0, 0, bw, bh);
            final Rect dst = new Rect( (int) x, (int) y, (int) (bw * relativeScale + x), (int) (bh * relativeScale + y));
            // Within 0.001 of the rendered scale the bitmap is copied without the filtering paint.
            if (Math.abs(relativeScale - 1.0) < 0.001)
            {
                c.drawBitmap(bitmap, src, dst, null);
            } else
            {
                c.drawBitmap(bitmap, src, dst, bitmapPaint);
            }

            if (hyperlinkInfo != null)
            {
                c.save(Canvas.MATRIX_SAVE_FLAG);
                c.scale(scale, scale, x, y);
                hyperlinkInfo.path.draw(c);
                c.restore();
            }
            // The rectangle is rotated about its centre by the shape's rotation, so the highlight
            // follows rotated shapes.
            if ((highlightRect != null) && (selectedShape != null))
            {
                Paint p = new Paint();
                p.setColor(0x50007DE7);
                c.save(Canvas.MATRIX_SAVE_FLAG);
                c.scale(scale, scale, x, y);
                c.rotate(selectedShape.getRotation(), highlightRect.centerX(), highlightRect.centerY());
                c.drawRect(highlightRect, p);
                c.restore();
            }
            // Only the match on this tile's page is painted, and link matches are left to the
            // presenter. searchPath is non-empty whenever searchResult is set, because a result
            // only comes from searchSlides.
            if ((searchResult != null) && (searchPath.get(0) == pageIndex) && !searchResultIsLink)
            {
                Paint paint = new Paint();
                paint.setColor(0x60E06006);
                Path path = buildHighlightPath(x, y, scale, pageIndex);
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xA01318CF);
                paint.setStrokeWidth(2);
                c.drawPath(path, paint);

                // Without a pending scroll request the method stops after painting.
                if (!scrollToSearchResult)
                    return;

                int sw = getWidth();
                int sh = getHeight();
                int sx = getScrollX();
                int sy = getScrollY();
                path.computeBounds(bounds, false);
                // When the match leaves the visible window, it scrolls to centre the match.
                // Example: match left 900, width 100, view width 600, x 0 gives newX = 900 +
                // (100-600)/2 = 650, putting the match centre at 950, mid-view.
                if (bounds.left < sx || bounds.right > sx + sw
                    || bounds.top < sy || bounds.bottom > sy + sh)
                {
                    int newX = Math.round(bounds.left - x
                        + (bounds.width() - sw) / 2);
                    int newY = Math.round(bounds.top - y + (bounds.height() - sh) / 2);
                    scrollToPosition(newX, newY);
                }
                scrollToSearchResult = false;
            }
        }

        /**
         * Reports every area as covered, since the tile always spans the whole page.
         */
        public boolean contains(int left, int top, int right, int bottom)
        {
            return true;
        }

        /**
         * Only bitmaps this tile owns are recycled; cached thumbnails are just dropped from the
         * tile.
         */
        public synchronized void recycle()
        {
            if (bitmap != null)
            {
                if (recycleOnRelease)
                {
                    bitmap.recycle();
                }
                bitmap = null;
            }

        }

    }

    /**
     * No extra overlay is drawn; highlights are painted in SlideBitmap.drawTile.
     */
    protected void onDrawPageOverlay(Canvas c, PagedDocumentView.Tile tile, float scale, int pageWidth, int pageHeight)
    {

    }

    /**
     * Search without a listener or presenter, used when no page-switch notice or link handling is
     * needed.
     */
    public void search(String query, boolean forward, boolean restart)
    {
        searchText(query, forward, restart, null, null);
    }

    /**
     * Finds the next or previous match case-insensitively. It first tries to stay in the current
     * match's shape, then walks shapes and slides through findMatch, and once more from the start
     * of the current slide after a miss. On success it repaints, requests a one-shot scroll, and
     * either hands link matches to presenter.saveAs or dismisses the presenter. A miss shows a
     * toast.
     */
    public void searchText(String query, boolean forward, boolean restart, PagedDocumentView.SearchListener listener, SlideShowExporter presenter)
    {
        String lowerQuery = query.toLowerCase();
        lastSearchText = lowerQuery;
        if (searchResult != null)
        {
            String text = searchResult.getText().toLowerCase();
            int offset = searchResult.bpH();
            int found = -1;
            // Unless restarting, when the query still matches at the current start offset only the
            // end is moved to the new query length. Typing "ca" then "cat" keeps the same position
            // and widens the highlight.
            if (!restart && text.indexOf(lowerQuery, offset) == offset)
            {
                searchResult.Eo(offset + query.length());
                syncSearchSlide(listener);
                scrollToSearchResult = fitMode == 0;
                invalidate();
                searchActive = true;
                if (presenter == null)
                    return;
                if (searchResultIsLink)
                {
                    presenter.saveAs(searchResult.getText(), searchResult.bpH(), searchResult.bpI(), new BooleanRef(false));
                }
                else
                {
                    presenter.dismiss();
                }
                return;
            }
            // Looks for another occurrence inside the same shape: forward from offset + 1,
            // backward from offset - 1. At offset 0 a backward search skips the shape and goes on
            // to the other shapes.
            if (forward)
            {
                found = text.indexOf(lowerQuery, offset + 1);
            } else if (offset > 0)
            {
                found = text.lastIndexOf(lowerQuery, offset - 1);
            }
            if (found != -1)
            {
                searchResult.En(found);
                searchResult.Eo(found + query.length());
                syncSearchSlide(listener);
                scrollToSearchResult = fitMode == 0;
                invalidate();
                if (presenter != null)
                {
                    if (searchResultIsLink)
                    {
                        presenter.saveAs(searchResult.getText(), searchResult.bpH(), searchResult.bpI(), new BooleanRef(false));
                    }
                    else
                    {
                        presenter.dismiss();
                    }
                }
                searchActive = true;
                return;
            }
        }
        // Receives from findMatch whether the walk landed on another slide, and is passed on to
        // presenter.saveAs.
        BooleanRef goingFullCircle = new BooleanRef();
        at shape;
        shape = findMatch(query, forward, listener, lowerQuery, goingFullCircle);
        if (shape != null)
        {
            searchResult = shape;
            searchResultIsLink = shape.auB() != null && (shape.auB() instanceof org.apache.poi.hslf.model.r);
        } else
        {
            searchResult = null;
            searchResultIsLink = false;
        }
        // After a miss with a search still active, a second findMatch runs. The first walk ended
        // with searchPath reduced to the current slide, so the second one starts from that slide's
        // first (or last) shape and reaches matches that lie before the previous one on it.
        if (searchResult != null)
        {
            scrollToSearchResult = fitMode == 0;
        } else if (searchActive && lastSearchText.equals(lowerQuery))
        {
            shape = findMatch(query, forward, listener, lowerQuery, goingFullCircle);
            if (shape != null)
            {
                searchResult = shape;
                searchResultIsLink = shape.auB() != null && (shape.auB() instanceof org.apache.poi.hslf.model.r);
            } else
            {
                searchResult = null;
                searchResultIsLink = false;
            }
        }
        invalidate();
        if (searchResult != null && presenter != null)
        {
            if (searchResultIsLink)
            {
                presenter.saveAs(searchResult.getText(), searchResult.bpH(), searchResult.bpI(), goingFullCircle);
            }
            else
            {
                presenter.dismiss();
            }
        }
        // A final miss resets searchActive, so the next miss does not retry again.
        if (searchResult == null)
        {
            searchActive = false;
            showNotFoundToast();
            if (presenter != null)
            {
                presenter.dismiss();
            }
        } else
        {
            searchActive = true;
        }
    }

    /**
     * searchSlides only finds a shape whose text contains the query. This picks the occurrence
     * inside it: the first one going forward, the last going back. It stores the range in the
     * shape and reports through goingFullCircle whether the page changed.
     */
    private at findMatch(String query, boolean forward, PagedDocumentView.SearchListener listener, String text, BooleanRef goingFullCircle)
    {
        at shape;
        shape = searchSlides(text, forward);
        if (shape != null)
        {
            boolean slideChanged = syncSearchSlide(listener);
            goingFullCircle._value = slideChanged;
            String shapeText = shape.getText().toLowerCase();
            int foundIndex = forward ? shapeText.indexOf(text) : shapeText.lastIndexOf(text);
            int foundEnd = foundIndex + query.length();
            shape.En(foundIndex);
            shape.Eo(foundEnd);
        }
        return shape;
    }

    /**
     * Shows the page recorded at searchPath[0] if it is not the current one, notifies the
     * listener, and returns true only in that case.
     */
    private boolean syncSearchSlide(PagedDocumentView.SearchListener listener)
    {
        boolean goingFullCircle = false;
        int searchSlide = searchPath.get(0);
        if (searchSlide != getSlideIdx())
        {
            showPage(searchSlide);
            if (listener != null)
            {
                listener.onPageSwitched();
            }
            goingFullCircle = true;
        }
        return goingFullCircle;
    }

    /**
     * Reuses the live toast so repeated misses do not queue several toasts, and places it centred
     * at the top, 30 px down.
     */
    private void showNotFoundToast()
    {
        Toast toast = null;
        if (notFoundToast != null)
        {
            toast = notFoundToast.get();
        }
        if (toast == null)
        {
            toast = Toast.makeText(getContext(), AppResources.StringIds.search_not_found, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
            notFoundToast = new WeakReference<Toast>(toast);
        }
        toast.show();
    }

    /**
     * Builds the outline of the match in view pixels. It lays out the shape's text with
     * TextPainter and positions the layout inside the shape bounds by alignment. The match offsets
     * are mapped onto the layout's text, and the selection path is then scaled and moved to the
     * tile origin.
     */
    private Path buildHighlightPath(float x, float y, float scale, int pageIdx)
    {
        TextPainter painter = new TextPainter(searchResult, pageIdx, scale);
        RectF bounds = searchResult.bqb();
        // Wrapping is on unless bpU() returns 2; without it the layout may be narrower or wider
        // than the bounds, and the horizontal placement below then depends on alignment.
        boolean wrap = (searchResult.bpU() != 2);
        Layout layout = painter.a(bounds, wrap, PowerPointResources.getInstance(), null);
        Path path = new Path();
        float textHeight = layout.getHeight();
        float textWidth = layout.getWidth();
        int vAlign = searchResult.getVerticalAlignment();
        int hAlign = searchResult.boH();
        float textTop;
        float textLeft;
        // Cases 1 and 4 centre vertically, 2 and 5 align to the bottom, 3 to 5 also centre
        // horizontally, and any other value stays at the top-left.
        switch (vAlign)
        {
            case 1:
                textTop = bounds.top + (bounds.height() - textHeight) / 2;
                textLeft = bounds.left;
                break;
            case 2:
                textTop = bounds.top + bounds.height() - textHeight;
                textLeft = bounds.left;
                break;
            case 3:
                textTop = bounds.top;
                textLeft = bounds.left + (bounds.width() - textWidth) / 2;
                break;
            case 4:
                textTop = bounds.top + (bounds.height() - textHeight) / 2;
                textLeft = bounds.left + (bounds.width() - textWidth) / 2;
                break;
            case 5:
                textTop = bounds.top + bounds.height() - textHeight;
                textLeft = bounds.left + (bounds.width() - textWidth) / 2;
                break;
            default:
                textTop = bounds.top;
                textLeft = bounds.left;
        }
        // For unwrapped text the horizontal position is chosen again: centred for vertical cases
        // 3-5 or hAlign 1, right-aligned for hAlign 2, and left for hAlign 0.
        if (!wrap)
        {
            if ((vAlign >= 3 && vAlign <= 5)
                || hAlign == 1)
            {
                textLeft = bounds.left + (bounds.width() - textWidth) / 2;
            }
            else if (hAlign == 2)
            {
                textLeft = bounds.right - textWidth;
            }
            else if (hAlign == 0)
            {
                textLeft = bounds.left;
            }
        }
        String shapeText = searchResult.getText();
        int selectionStart;
        int selectionEnd;
        // When the layout text length differs from the shape text, offsets cannot be reused
        // directly, so the match is located by occurrence count. Example: in "ab ab ab" with the
        // match at 3, the loop finds hits at 0 and 3 and stops there with count 2. The second "ab"
        // in the layout text then gives the start.
        if (shapeText.length() != layout.getText().length())
        {
            String lowerCaseQuery = shapeText.substring(searchResult.bpH(), searchResult.bpI()).toLowerCase();
            String lowerCaseText = shapeText.toLowerCase();
            int index = -1;
            int count = 0;
            do
            {
                index++;
                index = lowerCaseText.indexOf(lowerCaseQuery, index);
                if (index != -1)
                {
                    count++;
                }
            } while (index != -1 && index < searchResult.bpH());
            String textLayoutTextLowerCase = layout.getText().toString().toLowerCase();
            index = -1;
            // Advances to the count-th occurrence of the matched text in the layout's text.
            for (int i = 0; i < count; i++)
            {
                //find index for selection start
                index++;
                index = textLayoutTextLowerCase.indexOf(lowerCaseQuery, index);
            }
            selectionStart = index;
            selectionEnd = selectionStart + lowerCaseQuery.length();
        }
        else
        {
            selectionStart = searchResult.bpH();
            selectionEnd = searchResult.bpI();
        }
        // The selection path comes out in layout coordinates, so it is scaled and then moved by
        // the scaled text origin plus the tile origin. With textLeft 10, scale 2 and x 5 it starts
        // at 25 px.
        layout.getSelectionPath(selectionStart, selectionEnd, path);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        path.transform(m);
        path.offset(textLeft * scale + x, textTop * scale + y);
        return path;
    }

    /**
     * Depth-first search of a shape list, resuming from the position stored at searchPath[depth].
     * It first resumes inside the group recorded one level deeper, then visits siblings in
     * direction dir, descending into shapes of type z through bop(). On a match searchPath holds
     * the index at every level; on failure the entries below depth are removed again.
     */
    private at searchShapes(w[] shapes, String query, int depth, int dir)
    {
        at ts = null;
        // An entry deeper than this level means the last match lay inside a group; that group is
        // searched first, and its entry is dropped if nothing more is found there.
        if (depth < searchPath.size() - 1)
        {
            w[] children = ((org.apache.poi.hslf.model.z) shapes[searchPath.get(depth)]).bop();
            ts = searchShapes(children, query, depth + 1, dir);
            if (ts != null)
            {
                return ts;

            } else
            {
                searchPath.removeAt(depth + 1);
            }
        }
        // The loop starts one step past the stored index, so the shape holding the previous match
        // is skipped; further matches inside it are handled earlier in searchText.
        int extent = dir > 0 ? shapes.length : -1;
        for (int i = searchPath.get(depth) + dir; i != extent; i += dir)
        {
            w shape = shapes[i];
            if (shape instanceof org.apache.poi.hslf.model.z)
            {
                searchPath.set(depth, i);
                w[] children = ((org.apache.poi.hslf.model.z) shape).bop();
                // The sentinel -1 (forward) or children.length (backward) makes the child loop
                // start at the first or last child.
                searchPath.add(dir > 0 ? -1 : children.length);
                ts = searchShapes(children, query, depth + 1, dir);
                if (ts != null)
                {
                    break;
                }
                searchPath.removeAt(depth + 1);
            } else if (shape instanceof at)
            {
                at candidate = (at) shape;
                // query arrives lowercased from searchText, so comparing with the lowercased shape
                // text makes the search case-insensitive.
                if (candidate.getText() != null && candidate.getText().toLowerCase().contains(query))
                {
                    ts = candidate;
                    searchPath.set(depth, i);
                    break;
                }
            }
        }
        return ts;
    }

    /**
     * Walks the slides from searchPath[0] in the search direction, wrapping at both ends, and
     * stops at the first shape containing the query. The loop runs at least once and ends when the
     * index comes back to getSlideIdx(). With 5 slides, slide 3 current and a forward search, it
     * visits 3, 4, 0, 1, 2. searchPath ends pointing at the match, or at the current slide alone
     * after a miss.
     */
    private at searchSlides(String query, boolean forward)
    {
        at ts = null;
        if (slideRenderer != null)
        {
            org.apache.poi.hslf.b.j ppt = slideRenderer._slideShow;
            aj[] slides = ppt.arc();
            if (slides.length == 0)
            {
                return null;
            }
            int step = forward ? 1 : -1;
            // An empty path means a fresh search, which starts from the current slide.
            if (searchPath.size() == 0)
            {
                searchPath.add(getSlideIdx());
            }
            int currentSlide;
            boolean goingFullCircle = false;
            for (currentSlide = searchPath.get(0); !goingFullCircle || currentSlide != getSlideIdx(); )
            {
                goingFullCircle = true;
                aj slide = slides[currentSlide];
                int childCount = slide.bop().length;
                // When slide.bpf().bnF() has entries, its first element is searched as an extra
                // last item after the slide's own shapes.
                boolean hasNotes = (slide.bpf() != null)
                    && (slide.bpf().bnF() != null)
                    && (slide.bpf().bnF().length > 0);
                w[] shapesForIteration;
                if (hasNotes)
                {
                    shapesForIteration = new w[childCount + 1];
                    System.arraycopy(slide.bop(), 0, shapesForIteration, 0, shapesForIteration.length - 1);
                    int k = shapesForIteration.length - 1;
                    at[] notesTexts = slide.bpf().bnF();
                    if (notesTexts.length > 0)
                    {
                        shapesForIteration[k] = notesTexts[0];
                    }
                }
                else
                {
                    shapesForIteration = slide.bop();
                }
                // A fresh slide gets a start sentinel, so every shape on it is searched.
                if (searchPath.size() == 1)
                {
                    searchPath.add(forward ? -1 : shapesForIteration.length);
                }
                ts = searchShapes(
                    shapesForIteration, query, 1, step);
                if (ts != null)
                {
                    break;
                }

                // Drops the shape index before moving on, so the next slide gets a fresh sentinel.
                searchPath.removeAt(1);
                currentSlide += step;

                if (currentSlide == slides.length)
                {
                    currentSlide = 0;
                } else if (currentSlide == -1)
                {
                    currentSlide = slides.length - 1;
                }
                searchPath.set(0, currentSlide);

            }
        }
        return ts;
    }

    /**
     * Forgets the match and its path so the next search starts again from the current slide.
     */
    public void clearSearch()
    {
        searchResult = null;
        searchPath.removeAll();
        searchResultIsLink = false;
        invalidate();
    }

    /**
     * Repaints only when a link or selection highlight was actually removed.
     */
    public void clearHighlights()
    {
        boolean needsRepaint = false;
        if (hyperlinkInfo != null)
        {
            hyperlinkInfo = null;
            needsRepaint = true;
        }

        if (highlightRect != null)
        {
            highlightRect = null;
            needsRepaint = true;
        }
        if (needsRepaint)
        {
            invalidate();
        }
    }

    public void dismissPopup()
    {
        if (popupMenu != null)
        {
            popupMenu.dismiss();
        }
    }

    public boolean hasHighlight()
    {
        return (highlightRect != null) || (hyperlinkInfo != null);
    }

    /**
     * Handles highlight-aware touch before the base view scrolls or zooms. A down selects a shape.
     * While a highlight is shown, moves within touch slop are consumed so small jitter keeps the
     * selection, an up shows the popup, and any other event clears the highlight and popup. While
     * the frame tracks a drag the base view gets nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        // Taking focus on touch lets the key events in onKeyDown reach this view.
        boolean needFocus = !hasFocus();
        if (needFocus)
        {
            requestFocusFromTouch();
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            handled = handleTouchDown(event);
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        else if (hasHighlight())
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                int dx = (int) Math.abs(touchDownX - event.getX());
                int dy = (int) Math.abs(touchDownY - event.getY());
                // Returning here keeps the event away from super.onTouchEvent, so a slight move
                // neither scrolls nor clears the highlight.
                if (dx < ViewConfiguration.get(viewer.getContext()).getScaledTouchSlop() &&
                    dy < ViewConfiguration.get(viewer.getContext()).getScaledTouchSlop())
                    return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                showPopupAt(event);
            }
            else
            {
                clearHighlights();
                dismissPopup();
            }
        }
        else if (editFrame != null && editFrame.isTracking())
        {
            // Events go to the frame's drag instead of scrolling the page.
            return handled;
        }
        handled |= super.onTouchEvent(event);
        return handled;
    }

    /**
     * Also called from outside; when no shape is hit, any previous highlight and popup are
     * cleared.
     */
    public boolean handleTouchDown(MotionEvent event)
    {
        boolean result = selectShapeAt(event);
        if (!result)
        {
            clearHighlights();
            dismissPopup();
        }
        return result;
    }


    /**
     * Busy while the base view's animator runs; onLongPress ignores presses then.
     */
    public boolean isSlideShowBusy()
    {
        return animator != null && !animator.isFinished();
    }

    /**
     * Taps the base view does not consume go to touchListener, which must be set or a tap would
     * fail.
     */
    @Override
    protected boolean onSingleTapConfirmed(MotionEvent ev)
    {
        boolean handled = super.onSingleTapConfirmed(ev);
        if (!handled)
        {
            handled = touchListener.onSingleTapConfirmed(ev);
        }
        return handled;
    }

    /**
     * A long press on the selected shape opens the editor without the animated mode change and
     * starts dragging the frame with the same event, so the shape can be moved in one gesture. The
     * selection and popup are dropped only if the editor actually opened.
     */
    @Override
    protected void onLongPress(MotionEvent e)
    {
        super.onLongPress(e);
        if (isSlideShowBusy())
        {
            return;
        }

        if (selectedShape != null)
        {
            PowerPointLogger.logEditShapeLongPress();
            showShapeEditorSafe(selectedShape, false);
            if (editFrame != null)
            {
                editFrame.startDrag(e);
                selectedShape = null;
                clearHighlights();
                dismissPopup();
            }
        }
    }

    /**
     * Centres the popup horizontally on the touch and places it 1.5 popup heights above it.
     * Example: popup 200x80 and touch at (300, 500) in a view at screen (0, 100) give (200, 480),
     * so its bottom edge sits 40 px above the finger.
     */
    private void showPopupAt(MotionEvent e)
    {
        int[] viewPos = new int[2];
        getLocationOnScreen(viewPos);
        int popupHeight = popupMenu.getContentView().getMeasuredHeight();
        int popupWidth = popupMenu.getContentView().getMeasuredWidth();
        int posx = (int) e.getX() + viewPos[0] - popupWidth / 2;
        int posy = viewPos[1] + (int) e.getY() - popupHeight - popupHeight / 2;
        popupMenu.showAt(this, posx, posy, 0);
    }

    /**
     * Receives editor mode changes: updateModeState says whether editing and text tools are
     * active, while setModeFlag and onModeRefresh are only used with the animated mode change.
     */
    public interface OnModeChangedListener
    {
        void onLayoutChanged();

        void onModeRefresh();

        void setModeFlag(boolean enable);

        void updateModeState(boolean enable, boolean hasEditor);
    }

    public interface OnTouchEventListener
    {
        boolean onSingleTapConfirmed(MotionEvent e);
    }

    public interface CommandListener
    {
        void onPropertiesRequested(ai shape);
    }


    /**
     * Re-applying the current position brings the scroll back into range after the frame changes
     * the scroll limits.
     */
    @Override
    public void onRefreshScroll()
    {
        scrollToPosition(getScrollX(), getScrollY());
    }

    /**
     * With discardInsert, the inserted-text command is forgotten first, so closeEditor skips its
     * bwA()/bwB() branch.
     */
    @Override
    public void onEditFinished(boolean discardInsert)
    {
        if (discardInsert)
        {
            insertTextCommand = null;
        }
        closeEditor();
    }

    /**
     * Closes the editor only if it holds the removed shape; the hit tester is reset in every case.
     */
    public void onShapeRemoved(w shape)
    {
        if (editFrame != null && editFrame.getShape() == shape)
        {
            closeEditor();
        }
        shapeFinder.reset();
    }

    /**
     * Any programmatic or gesture scroll closes the popup and highlights, including the scroll
     * that zoomAround does.
     */
    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(x, y);
        dismissPopup();
        clearHighlights();
    }

    @Override
    public void scrollBy(int x, int y)
    {
        super.scrollBy(x, y);
        dismissPopup();
        clearHighlights();
    }

    /**
     * Runs the popup action. Link and media items pass the hit click action with 0, 1 or 2 as the
     * last argument; these items are only made visible by selectShapeAt when a link was hit. Edit
     * and properties close the popup, while the order items keep it open and re-evaluate their
     * enabled state after the move.
     */
    @Override
    public void onClick(View v)
    {
        PowerPointLogger.logSlideViewPopupAction(v.getId());
        boolean dismiss = true;
        if (v.getId() == AppResources.IdRes.popup_open_link)
        {
            ClickActionHelper.performClickAction(hyperlinkInfo.clickAction, hyperlinkListener, viewer.getContext(), slideRenderer._slideShow, selectedShape, 0);
        }
        else if (v.getId() == AppResources.IdRes.popup_hyperlink_play)
        {
            ClickActionHelper.performClickAction(hyperlinkInfo.clickAction, hyperlinkListener, viewer.getContext(), slideRenderer._slideShow, selectedShape, 0);
        }
        else if (v.getId() == AppResources.IdRes.popup_hyperlink_pause)
        {
            ClickActionHelper.performClickAction(hyperlinkInfo.clickAction, hyperlinkListener, viewer.getContext(), slideRenderer._slideShow, selectedShape, 1);
        }
        else if (v.getId() == AppResources.IdRes.popup_hyperlink_stop)
        {
            ClickActionHelper.performClickAction(hyperlinkInfo.clickAction, hyperlinkListener, viewer.getContext(), slideRenderer._slideShow, selectedShape, 2);
        }
        else if (v.getId() == AppResources.IdRes.popup_edit)
        {
            if (selectedShape != null)
            {
                showShapeEditorSafe(selectedShape, true);
                selectedShape = null;
            }
        }
        else if(v.getId() == AppResources.IdRes.popup_edit_properties) {
            if(commandListener != null) {
                if(selectedShape instanceof ai)
                    commandListener.onPropertiesRequested((ai) selectedShape);
            }
        } else if(v.getId() == AppResources.IdRes.popup_move_to_bottom)
        {
            // The order items keep the popup open so the shape can be moved several steps in a
            // row.
            moveSelectedShape(_slide, ShapeMover.MoveType.BOTTOM);
            dismiss = false;
        }
        else if(v.getId() == AppResources.IdRes.popup_move_down)
        {
            moveSelectedShape(_slide, ShapeMover.MoveType.DOWN);
            dismiss = false;
        }
        else if(v.getId() == AppResources.IdRes.popup_move_up)
        {
            moveSelectedShape(_slide, ShapeMover.MoveType.UP);
            dismiss = false;
        }
        else if(v.getId() == AppResources.IdRes.popup_move_to_top)
        {
            moveSelectedShape(_slide, ShapeMover.MoveType.TOP);
            dismiss = false;
        }
        if (dismiss)
        {
            clearHighlights();
            popupMenu.dismiss();
        }
        else
        {
            // After a move the shape may now be at the top or bottom, so the four order items are
            // enabled again from its new position.
            if (!ShapeMover.isBottom(selectedShape, _slide))
            {
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_bottom, true);
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_down, true);
            }
            else
            {
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_bottom, false);
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_down, false);
            }
            if (!ShapeMover.isTop(selectedShape, _slide))
            {
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_up, true);
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_top, true);
            }
            else
            {
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_up, false);
                popupMenu.setItemEnabled(AppResources.IdRes.popup_move_to_top, false);
            }
        }
    }

    /**
     * Records the move as a command on the slide show; any failure, including runtime errors, is
     * reported to the viewer.
     */
    private void moveSelectedShape(aj _slide, ShapeMover.MoveType moveType)
    {
        if(selectedShape != null)
        {
            try
            {
                MoveShapeCommand command = new MoveShapeCommand();
                command.moveShape(selectedShape, _slide, moveType);
                slideRenderer._slideShow.c(command);
            }
            catch(Throwable e) {
                ExceptionReporter.report(viewer, e);
            }
        }
    }

    /**
     * Any error while opening the editor is reported with the file details, and editFrame and
     * activeEditor are cleared so the view does not act as if an editor were open.
     */
    public void showShapeEditorSafe(w shape, boolean animateModeChange)
    {
        try
        {
            showShapeEditor(shape, animateModeChange);
        }
        catch (Throwable e)
        {
            ExceptionReporter.report(viewer.getHostActivity(), e, null, null, viewer.getFileName(), viewer.getFilePath());
            editFrame = null;
            activeEditor = null;
        }
    }

    /**
     * Clears the selection state and calls bwD() on the slide show before the base view switches
     * pages.
     */
    @Override
    public boolean showPage(int page)
    {
        clearHighlights();
        dismissPopup();
        if (slideRenderer != null && slideRenderer._slideShow != null)
            slideRenderer._slideShow.bwD();
        return super.showPage(page);
    }

    /**
     * Calls hide on the popup instead of dismiss, so the dismiss path in dismissPopup is not used
     * here.
     */
    public void hidePopup()
    {
        if (popupMenu != null)
            popupMenu.hide();
    }

    /**
     * Set by showShapeEditor and cleared by closeEditor.
     */
    public w getEditShape()
    {
        return editShape;
    }

    public SlideViewScaler getCoordinatesCalculator()
    {
        return coordinates;
    }

    /**
     * Keeps a moving editor on screen by scrolling to it when it leaves the view.
     */
    @Override
    public void onEditorPositionChanged()
    {
        scrollToEditorIfNeeded();
    }

    @Override
    public void onEditorSizeChanged()
    {
    }


    /**
     * Maps between touch pixels and unscaled page units using the live scroll of the outer view
     * and the scale set through setScale. The scale is updated in applyZoom and in the posted step
     * of setZoomScaleDeferred.
     */
    class ScrollCoordinates implements SlideViewScaler
    {
        private float scale = 1;

        public void setScale(float newScale)
        {
            scale = newScale;
        }

        /**
         * Page units to view pixels: scale, then subtract the scroll. With scale 2 and scrollX
         * 100, 200 maps to 300.
         */
        @Override
        public float toSlideX(float x)
        {
            return x * scale - getScrollX();
        }

        @Override
        public float toSlideY(float y)
        {
            return y * scale - getScrollY();
        }

        /**
         * Inverse of toSlideX: add the scroll and divide by the scale. With scrollX 100 and scale
         * 2, a touch at 300 maps back to 200.
         */
        @Override
        public float toViewX(float x)
        {
            return (x + getScrollX()) / scale;
        }

        @Override
        public float toViewY(float y)
        {
            return (y + getScrollY()) / scale;
        }

        /**
         * Converts every edge of a page-unit rectangle to view pixels, writing into screenRect.
         */
        public void toScreenRect(RectF viewRect, RectF screenRect)
        {
            screenRect.left = toSlideX(viewRect.left);
            screenRect.right = toSlideX(viewRect.right);
            screenRect.top = toSlideY(viewRect.top);
            screenRect.bottom = toSlideY(viewRect.bottom);
        }

        /**
         * Reverse of toScreenRect, writing page units into viewRect.
         */
        public void fromScreenRect(RectF screenRect, RectF viewRect)
        {
            viewRect.left = toViewX(screenRect.left);
            viewRect.right = toViewX(screenRect.right);
            viewRect.top = toViewY(screenRect.top);
            viewRect.bottom = toViewY(screenRect.bottom);
        }

        /**
         * Holds a single listener; addScaleListener replaces any earlier one.
         */
        private SlideViewScaler.ScaleListener listener;

        @Override
        public void addScaleListener(SlideViewScaler.ScaleListener newListener)
        {
            this.listener = newListener;
        }

        /**
         * Called after scrolls, size changes and zooms, not only on scale changes, so the listener
         * can re-place anything positioned on the slide.
         */
        public void notifyListener()
        {
            if (listener != null)
                listener.onScaleChanged();
        }

        @Override
        public float getScale()
        {
            return this.scale;
        }
    }

}
