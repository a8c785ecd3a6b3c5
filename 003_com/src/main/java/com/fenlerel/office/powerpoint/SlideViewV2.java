/*
 * Shows one slide of a loaded slide show as a zoomable, scrollable page, and adds shape selection,
 * in-place shape and text editing, hyperlink actions and text search on top of it. PageLoader
 * feeds the PageView base with a cached thumbnail first and then a full SlideRenderTask render,
 * wrapped in BitmapFragment tiles that also paint the tap highlight and the search match.
 * ScaleMapper converts between slide units and scrolled view pixels and is handed to the edit
 * group, so both share one mapping. A touch-down hit-tests the current slide and shows a popup;
 * its buttons or a long press call startEdit, which binds a ResizableShapeViewGroup until
 * finishEditing commits and restores scrolling and the saved fit mode. bind must run first: until
 * it does, taps select nothing and searches find nothing.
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
import android.graphics.PointF;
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
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.pdf.PageView;
import com.fenlerel.office.powerpoint.commands.InsertAutoShapeCommand;
import com.fenlerel.office.powerpoint.commands.InsertTextShapeCommand;
import com.fenlerel.office.powerpoint.rendering.SlideRenderTask;
import com.fenlerel.office.ui.PopupWindowHelper;
import com.fenlerel.office.util.DebugFlags;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.y;

public class SlideViewV2 extends PageView implements View.OnClickListener,
    ResizableShapeViewGroup.ShapeListener
{
    /**
     * Receives the hit shape when the popup's shape_action button is clicked; it is only called
     * for hit shapes that are instances of ah.
     */
    public interface ShapeActionListener
    {
        void onShapeAction(ah shape);
    }

    /**
     * Host hooks for edit mode: beginEdit calls setEditState(true, whether a text edit view is in
     * use) and shows notes when entering edit directly, finishEditing turns both off, and
     * onSizeChanged calls onNotesReady after a size change.
     */
    public interface EditCallbacks
    {
        void onEditStateChanged();
        void setNotesVisible(boolean visible);
        void setEditState(boolean editing, boolean useRichEdit);

        void onNotesReady();
    }

    /**
     * Maps between slide units and view pixels: screen = slide * scale - scroll, and slide =
     * (scroll + screen) / scale. With scale 2 and scrollX 100, slide x 80 maps to screen x 60 and
     * back to 80. Scroll is read live from the view, so only the scale is stored; onScaleChanged
     * and zoomTo push it in.
     */
    class ScaleMapper implements CoordinateMapper
    {
        private float scale = 1;
        private ChangeListener changeListener;

        @Override public float toScreenX(float x)
        {
            return x * scale - getScrollX();
        }

        @Override public float toScreenY(float y)
        {
            return y * scale - getScrollY();
        }

        @Override public float toSlideX(float x)
        {
            return (getScrollX() + x) / scale;
        }

        @Override public float toSlideY(float y)
        {
            return (getScrollY() + y) / scale;
        }

        public void setScale(float scale) { this.scale = scale; }

        /**
         * Called after scroll, size and zoom changes; does nothing until setChangeListener has
         * supplied a listener.
         */
        public void notifyChanged()
        {
            if (changeListener != null) changeListener.onMappingChanged();
        }

        /**
         * Each edge is converted on its own, so src and dst may be the same object: every field is
         * read before it is written.
         */
        public void toScreenRect(RectF src, RectF dst)
        {
            dst.left = toScreenX(src.left);
            dst.right = toScreenX(src.right);
            dst.top = toScreenY(src.top);
            dst.bottom = toScreenY(src.bottom);
        }

        public void toContentRect(RectF src, RectF dst)
        {
            dst.left = toSlideX(src.left);
            dst.right = toSlideX(src.right);
            dst.top = toSlideY(src.top);
            dst.bottom = toSlideY(src.bottom);
        }

        @Override public void setChangeListener(ChangeListener cl)
        {
            this.changeListener = cl;
        }
    }

    public static String TAG = "SlideViewV2";
    /**
     * Runs whenever the popup closes, resetting the hit tester and dropping the tap highlight so a
     * stale shape is not painted.
     */
    private class DismissListener implements PopupWindowHelper.DismissCallback
    {
        @Override
        public void onDismiss()
        {
            hitTester.reset();
            clearHighlight();
        }
    }
    public interface TapListener
    {
        boolean onSingleTapConfirmed(MotionEvent e);
    }

    /**
     * Hit-tests taps against the current slide; setSlide is called before every hitTest, and it is
     * reset when the popup closes or a shape is removed.
     */
    private HitTester hitTester = new HitTester();
    DismissListener dismissListener = new DismissListener();

    /**
     * Shape holding the current search match, or null; BitmapFragment paints the match only on the
     * tile whose slide equals searchPath[0].
     */
    private at textShape = null;
    /**
     * Search cursor: element 0 is the slide index, and each later element is the index of the
     * shape at that depth, descending into y groups. A value of -1, or the array length, sits just
     * outside the array so the next step in the search direction lands on the first or last shape.
     */
    private IntArrayList searchPath = new IntArrayList();
    /**
     * One-shot flag set by search when fitMode is 0; the next draw of the match scrolls it into
     * view and clears the flag.
     */
    private boolean scrollToMatch = false;
    private PageLoader pageLoader;
    /**
     * Non-null only while a text edit view is bound; the indent, bullet, menu and key methods use
     * it as the test for text editing.
     */
    private ZoomableView editView = null;
    /**
     * Child view added to the edit group for shapes edited without a text view; finishEditing
     * removes it again.
     */
    private SimpleShapeView simpleShapeView = null;
    /**
     * Edit overlay looked up in the parent view; non-null while a shape is being edited, and its
     * insets then widen the scroll range.
     */
    private ResizableShapeViewGroup resizableGroup = null;
    private ShapeActionListener shapeActionListener;
    private EditCallbacks editCallbacks;
    private ScaleMapper scaleMapper = new ScaleMapper();
    private BulletTextEditor textEditor = null;
    private boolean selectionEnabled = true;
    /**
     * fitMode saved at the end of beginEdit and restored by finishEditing.
     */
    private int pageBeforeEdit;
    /**
     * Command that inserted the text shape now being edited; if it is still the one aRz() returns
     * when editing finishes, aRA() is called on the slide show and the page is not rerendered.
     */
    private InsertTextShapeCommand insertTextCommand;
    private SlideShowThumbnails thumbnails;
    PowerPointViewer powerPointViewer;
    /**
     * Weak so the Toast can be collected; a new one is built whenever the reference has been
     * cleared.
     */
    WeakReference<Toast> toastRef = null;

    public SlideViewV2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Reuses the cached Toast while it still exists, so repeated failed searches show the same
     * Toast object, placed 30 pixels below the top edge.
     */
    private void showSearchNotFound()
    {
        Toast toast = null;
        if (toastRef != null)
            toast = toastRef.get();

        if (toast == null)
        {

            toast = Toast.makeText(getContext(), AppResources.AppStrings.search_not_found,
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            toastRef = new WeakReference<Toast>(toast);
        }

        toast.show();
    }

    /**
     * Leaves edit mode: commits pending text through the editor (or calls onBeforeCommit on the
     * group), refreshes the slide's thumbnail, shows the shape again, tears down the edit views
     * and restores scrolling and the saved fit mode. With no group bound it only clears the
     * highlight and the selected shape.
     */
    private void finishEditing ()
    {
         clearHighlight();
         selectedShape = null;

        if (resizableGroup != null) {
            editCallbacks.setEditState(false, false);
            editCallbacks.setNotesVisible(false);
            editCallbacks.onEditStateChanged();
            if (editView != null) {
                try {
                    textEditor.commitTextChange();
                } catch (IOException e) {
                    ErrorDialogs.showError((Activity) getContext(), e);
                }
            } else {
                resizableGroup.onBeforeCommit();
            }
            // Invalidated after the commit so the thumbnail is redrawn with the edited shape.
            thumbnails.invalidateThumbnail(getCurrentSlide());
            if (simpleShapeView != null) {
                resizableGroup.removeView(simpleShapeView);
                simpleShapeView = null;
            }
            // beginEdit hid the shape before rerendering; it is made visible again so the rerender
            // below includes it.
            resizableGroup.getShape().setVisible(true);
            resizableGroup.hideChildren();
            resizableGroup = null;
            editView = null;
            textEditor.clear();
            enableScrolling();
            // Restores the fit mode from before editing; scrollToPage then positions the page for
            // it.
            fitMode = pageBeforeEdit;
            scrollToPage(false, false);

            if (insertTextCommand != null)
            {
                // Only when the insert command is still the one aRz() returns; the early return
                // skips the rerender and clamp below.
                if (insertTextCommand == pageLoader._slideShow.aRz())
                {
                    try {
                        pageLoader._slideShow.aRA();
                    } catch (IOException e) {
                        ErrorDialogs.showError(powerPointViewer, e);
                    }
                    insertTextCommand = null;
                    return;
                }
                insertTextCommand = null;
            }
            // Rerender without the edit overlay, then clamp, because the scroll range shrank once
            // the group's insets stopped counting.
            renderCurrentPage();
            clampScroll(getScrollX(), getScrollY());
        }
    }

    /**
     * Shape under the last touch-down, or null; set by selectShapeAt and used by long press and
     * the popup buttons.
     */
    private org.apache.poi.hslf.b.w hitShape;
    /**
     * Builds the highlight path for the search match in textShape, in view coordinates: lays out
     * the shape's text with ap, places the layout inside the shape bounds by vertical alignment
     * and, for unwrapped text, horizontal alignment, asks the Layout for the selection path, then
     * scales it and offsets it by the tile origin.
     */
    private Path buildSelectionPath(float dx, float dy, float scale, int slideIndex) {
        ap p = new ap(textShape, slideIndex, scale);
        RectF bounds = textShape.aLt();
        // An aLm() value of 2 turns wrapping off; any other value wraps.
        boolean wrapText = textShape.aLm() != 2;
        Layout layout = p.a(bounds, wrapText, PptResources.getInstance(), null);
        Path path = new Path();
        float x = bounds.left, y = bounds.top;

        float layoutHeight = layout.getHeight();
        float layoutWidth = layout.getWidth();
        int verticalAlignment = textShape.getVerticalAlignment();
        int alignment = textShape.aJV();

        // Moves the layout origin by vertical alignment: 1 centers vertically, 2 aligns to the
        // bottom, 3 centers horizontally, 4 and 5 add horizontal centering to the middle and
        // bottom positions, and other values keep the top-left corner. For bounds top 100, height
        // 200 and layout height 50, case 1 gives y = 175.
        switch (verticalAlignment) {
            case 1:
                y = (bounds.height() - layoutHeight) / 2.0f + bounds.top;
                break;
            case 2:
                y = bounds.top + bounds.height() - layoutHeight;
                break;
            case 3:
                x = (bounds.width() - layoutWidth) / 2.0f + bounds.left;
                break;
            case 4:
                x = bounds.left + (bounds.width() - layoutWidth) / 2.0f;
                y = (bounds.height() - layoutHeight) / 2.0f + bounds.top;
                break;
            case 5:
                x = bounds.left + (bounds.width() - layoutWidth) / 2.0f;
                y = bounds.top + bounds.height() - layoutHeight;
                break;
        }

        // Unwrapped text may be wider or narrower than the box, so x is recomputed: centered for
        // vertical alignments 3 to 5 or alignment 1, right-aligned for 2, left for 0; other values
        // keep the x chosen above.
        if (!wrapText) {
            if (verticalAlignment >= 3 && verticalAlignment <= 5 || alignment == 1) {
                x = bounds.left + (bounds.width() - layoutWidth) / 2.0f;
            } else if (alignment == 2)
                x = bounds.right - layoutWidth;
            else if (alignment == 0)
                x = bounds.left;
        }

        int selectionStart, selectionEnd;
        String txt = textShape.getText();
        if (txt.length() != layout.getText().length()) {
            // The layout text differs from the shape text, so locate the same
            // occurrence of the match within the layout text
            String findWhat = txt.substring(textShape.aKZ(), textShape.aLa()).toLowerCase();
            // Counts which occurrence, starting at 1, the match at aKZ() is: the loop stops at the
            // first occurrence at or after aKZ(). For text "a b a", findWhat "a" and aKZ() 4,
            // matchId ends at 2.
            int docIdx = -1;
            String docString = txt.toLowerCase();
            int matchId = 0;
            while (true) {
                int nextDocIdx = docString.indexOf(findWhat, docIdx + 1);
                if (nextDocIdx != -1)
                    matchId++;
                docIdx = nextDocIdx;
                if (nextDocIdx == -1 || nextDocIdx >= textShape.aKZ())
                    break;
            }

            // Finds that same occurrence in the layout's text, whose offsets can differ from the
            // shape text.
            docString = layout.getText().toString().toLowerCase();
            docIdx = -1;
            for (int i = 0; i < matchId; i++)
                docIdx = docString.indexOf(findWhat, docIdx + 1);

            selectionStart = docIdx;
            selectionEnd = docIdx + findWhat.length();
        } else {
            selectionStart = textShape.aKZ();
            selectionEnd = textShape.aLa();
        }
        layout.getSelectionPath(selectionStart, selectionEnd, path);

        // Layout coordinates are slide units from the text origin, so the path is scaled first and
        // then offset by dx + x * scale; for scale 2, dx 10 and x 50, a layout point at 0 lands at
        // 110.
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        path.transform(m);
        path.offset(dx + x * scale, dy + y * scale);

        return path;
    }

    /**
     * Advances the search cursor to the next shape containing lowerCase, brings its slide on
     * screen, then passes the first (forward) or last (backward) occurrence's start to zg and
     * start + text.length() to zh. Returns that shape, or null when no shape matches.
     */
    private at findInSlide(String text, boolean forward,
                                  PageView.PageReadyListener pageReadyListener,
                                  String lowerCase)
    {
        at sh = findInSlides(lowerCase, forward);
        if (sh != null)
        {
            ensureSlideVisible(pageReadyListener);

            String sLowerCase = sh.getText().toLowerCase();
            int start;

            if (forward)
                start = sLowerCase.indexOf(lowerCase);
            else
                start = sLowerCase.lastIndexOf(lowerCase);

            int end = start + text.length();
            sh.zg(start);
            sh.zh(end);
        }
        return sh;
    }

    /**
     * One level of a depth-first walk: starts just past searchPath[level] in the given direction
     * (+1 or -1), descends into y entries with a new path element, and stops at the first at entry
     * whose lowercased text contains text, leaving the path pointing at it. Returns null when this
     * level is used up.
     */
    private at searchShapes(org.apache.poi.hslf.b.w[] shapes, String text, int level, int direction) {

       // Resumes inside a group left open by the previous match before moving on at this level;
       // the group's path element is popped only when nothing more is found inside it.
       if (level < searchPath.size() - 1) {
            // If we're not at the deepest level of the search path, we have to find
            // the nested placeholder
            org.apache.poi.hslf.b.w[] d = ((y)shapes[searchPath.get(level)]).aJE();
            at sh = searchShapes(d, text, level + 1, direction);
            if (sh != null)
                return sh;
            else
                searchPath.removeAt(level + 1);
        }

        // m is one step past the last index in the search direction. With 4 shapes, direction -1
        // and searchPath[level] 4, k runs 3, 2, 1, 0.
        int m = direction > 0 ? shapes.length : -1;
        int k = searchPath.get(level) + direction;
        while (k != m) {
            at sh = null;
            if (shapes[k] instanceof y) {
                searchPath.set(level, k);
                org.apache.poi.hslf.b.w[] shapeNodes = ((y)shapes[k]).aJE();
                // The child level starts just outside the child array, so its first step lands on
                // index 0 going forward or the last index going backward.
                searchPath.add(direction > 0 ? -1 : shapeNodes.length);
                if ((sh = searchShapes(shapeNodes, text, level + 1, direction)) != null) {
                    return sh;
                } else {
                    // Nothing found, so continue with the next shape
                    searchPath.removeAt(level + 1);

                    k += direction;
                    continue;
                }
            } else if (shapes[k] instanceof at) {
                sh = (at) shapes[k];
                String lower = sh.getText();
                if (lower != null)
                {
                    lower = lower.toLowerCase();
                    if (lower.contains(text)) {
                        // Match found...
                        searchPath.set(level, k);
                        return sh;
                    }
                }
            }

            k += direction;
        }
        return null;
    }

    /**
     * Switches to the slide in searchPath[0] when it differs from the current slide, and only then
     * calls the listener; a match on the shown slide calls nothing.
     */
    private void ensureSlideVisible(
        PageView.PageReadyListener pageReadyListener)
    {
        int currentSlide = searchPath.get(0);
        if (currentSlide != getCurrentSlide())
        {
            goToPage(currentSlide);
            if (pageReadyListener != null)
                pageReadyListener.onPageReady();
        }
    }

    /**
     * Makes the touch relative to hitShape's on-screen top-left (the bounds from TK() passed
     * through ScaleMapper) and asks ActionHandler for an action target there at the current scale.
     */
    private ActionHandler.ActionTarget hitTestSelection(MotionEvent e, int currentPage) {
        RectF bounds = hitShape.TK();
        float left = scaleMapper.toScreenX(bounds.left);
        float top = scaleMapper.toScreenY(bounds.top);
        return ActionHandler.findTarget(e.getX() - left, e.getY() - top, hitShape, currentPage, getScale());
    }

    /**
     * Walks slides from searchPath[0], wrapping at both ends, until a shape matches or the walk
     * comes back to the current slide. k forces one pass, so the starting slide is searched even
     * when it is the current slide; for 5 slides starting at current slide 3 going forward, the
     * order is 3, 4, 0, 1, 2.
     */
    private at findInSlides (String lower, boolean forward)
    {
        if (pageLoader == null)
            return null;
        ai[] slides = pageLoader._slideShow.SF();
        if (slides.length == 0)
            return null;
        at sh = null;
        int nSlides = slides.length;
        int k = 0;

        int direction = forward ? 1 : -1;
        int slideIndex = 0;

        // An empty cursor starts at the current slide.
        if (searchPath.size() == 0)
            searchPath.add(getCurrentSlide());

        slideIndex = searchPath.get(0);

        while (k == 0 || slideIndex != getCurrentSlide()) {
            ai slide = slides[slideIndex];
            org.apache.poi.hslf.b.w[] d = slide.aJE();

            // A longer path means a previous match left nested indices to resume from; otherwise
            // shape search starts just outside the slide's shape array.
            if (searchPath.size() == 1)  // Not in nested placeholder
                searchPath.add(direction > 0 ? -1 : d.length);

            if ((sh = searchShapes(d, lower, 1, direction)) != null) {
                return sh;
            }

            // Drops the shape index before moving on, so the next slide starts from a fresh
            // position.
            searchPath.removeAt(1);

            k = 1;

            slideIndex += direction;
            if (slideIndex == nSlides)
                slideIndex = 0;
            else if (slideIndex == -1)
                slideIndex = nSlides - 1;
            searchPath.set(0, slideIndex);
        }

        return null;
    }

    /**
     * Shape passed to beginEdit; finishEditing sets it back to null.
     */
    private org.apache.poi.hslf.b.w selectedShape;
    /**
     * Bounds from TK() of the tapped shape, drawn as a translucent rectangle; null while an action
     * target is highlighted instead.
     */
    private RectF hitBounds;
    /**
     * Hyperlink target under the last tap; BitmapFragment draws its highlight and the popup's
     * hyperlink_action runs its action.
     */
    private ActionHandler.ActionTarget actionTarget;

    /**
     * Hit-tests a touch-down on the current slide. It first hides the three popup items, then
     * returns false when selection is off, bind has not run, the page offset is nonzero or there
     * are no slides. On a hit it shows edit_shape, shape_action for ah shapes and hyperlink_action
     * when an action target is found, records either the target or the shape bounds for
     * highlighting, and returns true.
     */
    private boolean selectShapeAt (MotionEvent event)
    {
        hitShape = null;

        if (popup != null)
        {
            popup.setItemVisibility (AppResources.AppViewIds.edit_shape, View.GONE);
            popup.setItemVisibility (AppResources.AppViewIds.shape_action, View.GONE);
            popup.setItemVisibility (AppResources.AppViewIds.hyperlink_action, View.GONE);
        }

        if (!selectionEnabled || textEditor == null || getPageOffset() != 0 || pageLoader == null || pageLoader.getSlides().length == 0)
        {
            return false;
        }
        int currentPage = pageLoader.getCurrentPage();
        if (currentPage < pageLoader.getSlides().length)
        {
            ai[] slides = pageLoader.getSlides();
            ai slide = slides[currentPage];

            hitTester.setSlide(slide);

            float cx = event.getX();
            float cy = event.getY();

            cx = scaleMapper.toSlideX(cx);
            // Touches left of or above the slide origin map to negative slide coordinates and
            // select nothing.
            if (cx < 0)
                return false;
            cy = scaleMapper.toSlideY(cy);
            if (cy < 0)
                return false;

            hitShape = hitTester.hitTest(cx, cy);

            if (hitShape != null)
            {
                popup.setItemVisibility(AppResources.AppViewIds.edit_shape, View.VISIBLE);
                if (hitShape instanceof ah)
                {
                    popup.setItemVisibility(AppResources.AppViewIds.shape_action, View.VISIBLE);
                }
                actionTarget = hitTestSelection(event, currentPage);
                if (actionTarget != null)
                {
                    popup.setItemVisibility(AppResources.AppViewIds.hyperlink_action, View.VISIBLE);
                    hitBounds = null;
                }
                else
                {
                    setHitBounds(hitShape);
                    actionTarget = null;
                }

                // Only moves a popup that is already shown; onTouchEvent shows it on ACTION_UP.
                if (popup.isShown ())
                    showPopupAt(event);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Centers the popup on the touch horizontally and puts it 1.5 popup heights above it, in
     * screen coordinates. With the view at screen (0, 200), a touch at (300, 400) and a popup 100
     * wide and 60 high, it is shown at (250, 510).
     */
    private void showPopupAt(MotionEvent event) {
        int[] offset = new int[2];
        getLocationOnScreen(offset);
        int height = popup.getContentView().getMeasuredHeight();
        int width = popup.getContentView().getMeasuredWidth();
        int x = (int) event.getX() + offset[0];
        int y = (int) event.getY();
        x -= width / 2;
        y += offset[1];
        y -= height;
        y -= height / 2;
        popup.showAt(this, x, y, Gravity.NO_GRAVITY);
    }


    /**
     * Renders at the new scale at once, but the mapper and edit views are updated in a posted
     * Runnable, on a later pass of the UI thread's queue.
     */
    @Override
    protected void onScaleChanged(final float scale) {
        renderAtScale(scale);

        post(new Runnable() {
            @Override
            public void run() {
                scaleMapper.setScale(scale);
                if (resizableGroup != null)
                    resizableGroup.refresh();
                if (editView != null)
                {
                    editView.setZoom(scale);
                    // The edit view's own zoom is turned off here and turned on again in zoomTo.
                    editView.setZoomEnabled(false);
                    editView.requestLayout();
                }
            }
        });
    }

    /**
     * While editing, the content width includes the group's left and right insets; with
     * getMinScrollX moving left by the left inset, the scroll range covers the whole overlay.
     */
    @Override
    protected float getScaledWidth(float scale) {
        float w = super.getScaledWidth(scale);
        if(resizableGroup != null) {
            w += resizableGroup.getLeftInset() + resizableGroup.getRightInset();
        }

        return w;
    }

    @Override
    protected float getScaledHeight(float scale) {
        float h = super.getScaledHeight(scale);
        if(resizableGroup != null) {
            h += resizableGroup.getTopInset() + resizableGroup.getBottomInset();
        }

        return h;
    }

    public void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
    }

    /**
     * Change min scroll span in order to allow
     * scrolling to regions needed to access all edit handles.
     */
    @Override
    protected int getMinScrollX() {
        return resizableGroup != null
            ? super.getMinScrollX() - resizableGroup.getLeftInset()
            : super.getMinScrollX();
    }

    /**
     * Vertical counterpart of getMinScrollX, using the group's top inset.
     */
    @Override
    protected int getMinScrollY() {
        return resizableGroup != null
            ? super.getMinScrollY() - resizableGroup.getTopInset()
            : super.getMinScrollY();
    }

    /**
     * This and the three queries below answer false outside text editing instead of asking the
     * editor.
     */
    public boolean canIncreaseIndent() {
        if (editView == null)
            return false;
        return textEditor.canIncreaseIndent();
    }

    public boolean canDecreaseIndent() {
        if (editView == null)
            return false;
        return textEditor.canDecreaseIndent();
    }

    public boolean canInsertBullet() {
        if (editView == null)
            return false;
        return textEditor.canInsertBullet();
    }

    public boolean canDeleteBullet() {
        if (editView == null)
            return false;
        return textEditor.canDeleteBullet();
    }

    /**
     * True when the text editor has uncommitted text (text editing only) or the group reports
     * changes; false when nothing is being edited.
     */
    public boolean hasPendingChanges() {
        boolean ok = false;
        if (editView != null)
            ok |= textEditor.isTextDirty();
        if (resizableGroup != null)
            ok |= resizableGroup.isChanged();
        return ok;
    }

    @Override
    public void onEditEnded() {
        editCallbacks.onEditStateChanged();
    }

    /**
     * ShapeListener callback; clamping pulls the scroll back into range after the edit group's
     * touch ends.
     */
    @Override
    public void onTouchFinished() {
        clampScroll(getScrollX(), getScrollY());
    }

    public org.apache.poi.hslf.b.w getSelectedShape() {
        return selectedShape;
    }

    public CoordinateMapper getCoordinateMapper() {
        return scaleMapper;
    }

    /**
     * Returns 0 when no document is bound.
     */
    public int getCurrentSlide() {
        return pageLoader != null ? pageLoader.getCurrentPage() : 0;
    }

    /**
     * Resets the text view's zoom and marks its text clean without committing it, then refreshes
     * the group.
     */
    public void refreshEdit() {
        if (editView != null) {
            editView.resetZoom();
            textEditor.setTextDirty(false);
        }
        if (resizableGroup != null)
            resizableGroup.refresh();
    }

    /**
     * Commits without leaving edit mode: text through the editor, otherwise onBeforeCommit on the
     * group; does nothing when not editing, and an IOException is shown as an error dialog.
     */
    public void commitTextEdit() {
        if (editView != null) {
            try {
                textEditor.commitTextChange();
            } catch (IOException e) {
                ErrorDialogs.showError((Activity) getContext(), e);
            }
        } else if (resizableGroup != null) {
            resizableGroup.onBeforeCommit();
        }
    }

    /**
     * Returns whether an edit was active and has now been finished; beginEdit calls it first so
     * only one shape is edited at a time.
     */
    public boolean dismissEditing() {
        clearHighlight();
        if (resizableGroup != null) {
            finishEditing();
            return true;
        }
        return false;
    }

    /**
     * Adds a new text shape to the current slide, passes the command to c() on the slide show and
     * opens the shape in edit mode with notes shown. The command is kept for finishEditing to
     * check against aRz().
     */
    public void insertTextShape() {
        int slideIndex = pageLoader.getCurrentPage();
        insertTextCommand = new InsertTextShapeCommand();
        org.apache.poi.hslf.b.w sh = insertTextCommand.insertTextShape(slideIndex, pageLoader._slideShow);

        try {
            pageLoader._slideShow.c(insertTextCommand);
        } catch (IOException e) {
            ErrorDialogs.showError(powerPointViewer, e);
        }

        startEdit(sh, true);
    }

    public int getPageCount() {
        return pageLoader != null ? pageLoader.pages() : 0;
    }

    /**
     * Invalidates only when something was actually cleared, so calling it on every scroll costs
     * little.
     */
    public void clearHighlight() {
        boolean clear = false;

        if (actionTarget != null)
        {
            actionTarget = null;
            clear = true;
        }

        if (hitBounds != null)
        {
            hitBounds = null;
            clear = true;
        }

        if (clear)
            invalidate();
    }

    public void dismissPopup ()
    {
        if (popup != null)
            popup.dismiss();
    }

    /**
     * onTouchEvent uses this to decide whether the gesture after a tap shows the popup or cancels
     * the highlight.
     */
    public boolean hasHighlight() {
        return hitBounds != null || actionTarget != null;
    }

    /**
     * True while the base class's scroller has not finished; long press is ignored then.
     */
    public boolean isGestureActive() {
        return scroller != null && !scroller.isFinished();
    }

    public void setShapeActionListener(ShapeActionListener shapeActionListener) {
        this.shapeActionListener = shapeActionListener;
    }

    public void setEditCallbacks(EditCallbacks editCallbacks) {
        this.editCallbacks = editCallbacks;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    private TapListener tapListener;

    /**
     * When false, selectShapeAt returns false for every tap.
     */
    void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    /**
     * Leaves edit mode if the removed shape is the one being edited, and resets the hit tester in
     * every case.
     */
    public void onShapeRemoved(org.apache.poi.hslf.b.w toRemove) {
        if (resizableGroup != null && resizableGroup.getShape() == toRemove)
            finishEditing ();
        hitTester.reset();
    }

    /**
     * Drops the thumbnails and document; afterwards getCurrentSlide and getPageCount return 0 and
     * findInSlides returns null.
     */
    public void close() {
        thumbnails = null;
        pageLoader = null;
    }

    /**
     * Page tile that draws a slide bitmap stretched from the scale it was rendered at to the
     * current scale, then overlays the action highlight, the tapped shape's bounds and the search
     * match. ownsBitmap is false for thumbnails taken from SlideShowThumbnails, which the tile
     * does not recycle.
     */
    class BitmapFragment implements PageView.PageTile {
        Bitmap bitmap;
        float bitmapScale;
        boolean ownsBitmap;
        int slideIndex;

        BitmapFragment(Bitmap bitmap, float bitmapScale, boolean ownsBitmap,
            int slideIndex) {
            this.bitmap = bitmap;
            this.bitmapScale = bitmapScale;
            this.ownsBitmap = ownsBitmap;
            this.slideIndex = slideIndex;
        }

        /**
         * Synchronized with draw, so the bitmap cannot be recycled during a draw; only owned
         * bitmaps are recycled, but the reference is dropped either way.
         */
        @Override
        public synchronized void recycle() {
            if (bitmap != null) {
                if (ownsBitmap)
                    bitmap.recycle();
                bitmap = null;
            }
        }

        @Override
        public synchronized void draw(Canvas canvas, float x, float y,
            float scale) {
            if (bitmap == null || bitmap.isRecycled())
                return;
            float bw = bitmap.getWidth();
            float bh = bitmap.getHeight();
            // A bitmap rendered at bitmapScale is stretched by scale / bitmapScale; a
            // 400-pixel-wide thumbnail made at 0.5 and drawn at scale 1.5 covers 1200 pixels.
            float ratio = scale / bitmapScale;


            Rect rs = new Rect(0, 0, (int) bw, (int) bh);
            Rect rd = new Rect((int) x, (int) y, (int) (bw * ratio + x),
                (int) (bh * ratio + y));

            // At a ratio of 1 no resampling is needed, so the filtering paint is skipped.
            if (Math.abs(ratio - 1.0) < 0.001) {
                canvas.drawBitmap(bitmap, rs, rd, null);
            } else {
                canvas.drawBitmap(bitmap, rs, rd, bitmapPaint);
            }
            // The highlight is in slide units, so the canvas is scaled about the tile origin
            // before drawing it.
            if (actionTarget != null)
            {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(scale, scale, x, y);
                actionTarget.highlight.draw(canvas);
                canvas.restore();
            }

            if (hitBounds != null && hitShape != null)
            {
                Paint p = new Paint();
                p.setColor(0x50007DE7);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(scale, scale, x, y);
                // Rotates about the bounds center so the rectangle follows the shape's rotation.
                canvas.rotate(hitShape.getRotation(), hitBounds.centerX(), hitBounds.centerY());
                canvas.drawRect(hitBounds, p);
                canvas.restore();
             }

            // Only the tile of the slide the search cursor is on paints the match: a translucent
            // fill, then a 2-pixel outline.
            if (textShape != null && searchPath.get(0) == slideIndex) {
                Paint p = new Paint();
                p.setColor(0x60E06006);
                Path path = buildSelectionPath(x, y, scale, slideIndex);
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                canvas.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xA01318CF);
                p.setStrokeWidth(2.0F);
                canvas.drawPath(path, p);
                // Centers the view on the match when any edge is outside the visible area. For
                // match bounds left 900 and width 100, tile x 0 and view width 400, x1 = 900 +
                // (100 - 400) / 2 = 750, which puts the match center at the view center.
                if (scrollToMatch) {
                    int w = getWidth();
                    int h = getHeight();
                    int sx = getScrollX();
                    int sy = getScrollY();
                    path.computeBounds(bounds, false);
                    if (bounds.left < sx || bounds.right > sx + w ||
                        bounds.top < sy || bounds.bottom > sy + h) {
                        int x1 = Math.round(bounds.left - x + (bounds.width() - w) / 2.0f);
                        int y1 = Math.round(bounds.top - y + (bounds.height() - h) / 2.0f);
                        clampScroll(x1, y1);
                    }
                    scrollToMatch = false;
                }
            }
        }

        /**
         * One tile covers the whole slide, so every region reports as covered.
         */
        @Override
        public boolean contains(int x1, int y1, int x2, int y2) {
            return true;
        }
    }

    /**
     * Page provider and render listener for one slide show. renderPage hands the base class a
     * cached thumbnail as a quick tile, then runs at most one SlideRenderTask; a request arriving
     * while one runs sets pendingLoad, and the load, cancel or error callback starts one more
     * render at the current scale. The methods touching renderTask and pendingLoad are
     * synchronized on this loader.
     */
    class PageLoader implements DocumentLoadListener, PageView.PageProvider {
        private SlideRenderTask renderTask;
        int pageIndex;
        /**
         * Set when a page is requested while another render is still running.
         */
        private boolean pendingLoad;
        org.apache.poi.hslf.c.d _slideShow;
        private SlideShowInfo slideInfo;
        /**
         * Set by requestPage and cleared once a thumbnail tile has been delivered, so the
         * thumbnail is offered at most once per page request.
         */
        private boolean needsBitmap = true;

        PageLoader(org.apache.poi.hslf.c.d slideShow) {
            this._slideShow = slideShow;
            slideInfo = new SlideSourceImpl(_slideShow, getContext());
        }

        @Override
        public int getCurrentPage() {
            return pageIndex;
        }

        @Override
        public float getPageHeight() {
            return _slideShow.getPageSize().y;
        }

        @Override
        public float getPageWidth() {
            return _slideShow.getPageSize().x;
        }

        public org.apache.poi.hslf.c.d getSlideShow() {
            return _slideShow;
        }

        public ai[] getSlides()
        {
            return _slideShow.SF();
        }
        @Override
        public synchronized Rect renderPage(int x1, int y1, int x2, int y2,
            final float scale) {
            // The page index is read once so the thumbnail and the render use the same slide; the
            // requested region is not used.
            int slide = pageIndex;
            Log.d(TAG, "loadPageFragment " + slide + " scale " + scale);

            if (thumbnails != null && needsBitmap) {
                Bitmap thumbnail = thumbnails.getThumbnail(slide);
                if (thumbnail != null) {
                    float bitmapScale = thumbnails.getScale();
                    BitmapFragment bf = new BitmapFragment(thumbnail,
                        bitmapScale, false, slide);
                    onTileLoaded(slide, bf);
                    needsBitmap = false;
                }
            }

            Point scaledSize = _slideShow.getPageSize();
            if (renderTask != null) {
                // A render is still running; the page is rendered again once it ends
                pendingLoad = true;
            } else {
                pendingLoad = false;
                renderTask = new SlideRenderTask(PptResources.getInstance(),
                    _slideShow, slideInfo, slide, scale, this, null, 10,
                    ShapeRenderer.MODE_ALTERNATE);
                renderTask.submit();
            }
            // Always the full slide rectangle from getPageSize(), whatever region was requested.
            return new Rect(0, 0, scaledSize.x, scaledSize.y);
        }

        @Override
        public void onProgress(int progress) {
        }

        /**
         * Records the page and re-arms the thumbnail before calling onPageAvailable.
         */
        @Override
        public void requestPage(int index) {
            Log.d(TAG, "load Page " + index);
            pageIndex = index;
            needsBitmap = true;
            onPageAvailable();
        }

        /**
         * Clears the task; if another request arrived meanwhile it renders again instead of
         * reporting, otherwise it reports the error with the viewer's source file and display
         * name.
         */
        @Override
        public synchronized void onError(Throwable error) {
            if (DebugFlags.DEBUG)
                error.printStackTrace();
            renderTask = null;
            if (pendingLoad)
                renderPage(0, 0, 0, 0, getScale());
            else
            {
                PowerPointViewer ppv = (PowerPointViewer) getContext();
                ErrorDialogs.reportError(ppv,
                    error, ppv.getSourceFile(), ppv.getDisplayName());
            }
        }

        @Override
        public int pages() {
            return _slideShow.aRi();
        }

        /**
         * Wraps the finished bitmap in an owning tile and clears renderTask before starting any
         * pending render, since renderPage would otherwise see a task still running and only set
         * pendingLoad again; the tile is delivered afterwards.
         */
        @Override
        public synchronized void onLoaded() {
            if (renderTask != null) {
                int slide = renderTask.getSlideIndex();
                BitmapFragment bf = new BitmapFragment(renderTask.getBitmap(),
                    renderTask.getScale(), true, slide);
                renderTask = null;
                if (pendingLoad) {
                    Log.d(TAG, "pending load");
                    renderPage(0, 0, 0, 0, getScale());
                }
                Log.d(TAG, "finished loading");
                onTileLoaded(slide, bf);
            }
        }

        /**
         * Like onError but silent: a pending request is rendered, otherwise nothing happens.
         */
        @Override
        public synchronized void onCancelled() {
            Log.d(TAG, "canceled");
            renderTask = null;
            if (pendingLoad) {
                Log.d(TAG, "canceled pending load");
                renderPage(0, 0, 0, 0, getScale());
            }

        }
    }

    /**
     * Lowercased text of the most recent search call.
     */
    private String lastSearch;
    /**
     * Whether the last search call ended on a match.
     */
    private boolean hasSearchMatch;
    /**
     * Filtering paint used when a tile bitmap is drawn at a scale other than its own.
     */
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Case-insensitive find. With a current match it first stays in the same shape: unless force
     * is set, text that still matches at the old start only moves the end; otherwise it looks for
     * the next or previous occurrence in that shape. Failing that it moves across shapes and
     * slides with findInSlide, and a miss clears hasSearchMatch and shows the not-found toast.
     */
    public void search(final String text, boolean forward, boolean force, PageView.PageReadyListener pageReadyListener)
    {
        String lowerCase = text.toLowerCase();

        lastSearch = lowerCase;
        if (textShape != null) {
            String sLowerCase = textShape.getText ().toLowerCase()
                ;

            int start = textShape.aKZ();
            // Match at 5 for "ca", now searching "cat": indexOf("cat", 5) is 5, so only the end
            // moves, to 8.
            if (!force && sLowerCase.indexOf(lowerCase, start) ==
                start) {
                textShape.zh(start + text.length());

                ensureSlideVisible(pageReadyListener);
                // Scrolling to the match is only requested when fitMode is 0.
                scrollToMatch = fitMode == 0;
                invalidate();
                hasSearchMatch = true;
                return;
            } else {
                if (forward)
                    start = sLowerCase.indexOf(lowerCase, start + 1);
                else {
                    // Backward search looks for an occurrence starting before the current one; at
                    // start 0 nothing is left in this shape.
                    if (start > 0)
                        start = sLowerCase.lastIndexOf(lowerCase,
                            start - 1);
                    else
                        start = -1;
                }

                if (start != -1) {
                    textShape.zg(start);
                    textShape.zh(start + text.length());
                    ensureSlideVisible(pageReadyListener);
                    scrollToMatch = fitMode == 0;
                    invalidate();
                    hasSearchMatch = true;
                    return;
                }
            }
        }

        textShape = findInSlide(text, forward, pageReadyListener, lowerCase);
        if (textShape != null) {
            scrollToMatch = fitMode == 0;
        } else if (hasSearchMatch && lastSearch.equals(lowerCase)) {
            // Search once more after the previous match
            textShape = findInSlide(text, forward, pageReadyListener, lowerCase);
        }
        invalidate();
        if (textShape == null) {
            hasSearchMatch = false;
            showSearchNotFound();
        } else
            hasSearchMatch = true;
    }

    public void search(String text, boolean forward, boolean force) {
        search(text, forward,force, null);
    }

    private PopupWindowHelper popup;

    /**
     * Attaches a slide show: builds the PageLoader and text editor, requests a software layer,
     * creates the hit popup with this view as click listener and dismiss callback, and registers
     * as shape listener on the parent's edit_view_group. The view must already have a parent
     * containing that group.
     */
    public void bind(org.apache.poi.hslf.c.d slideShow, SlideShowThumbnails thumbnails, PowerPointViewer ppv) {
        this.thumbnails = thumbnails;
        powerPointViewer = ppv;
        if (slideShow != null)
            pageLoader = new PageLoader(slideShow);
        else
            pageLoader = null;
        setPageProvider(pageLoader);

        textEditor = new BulletTextEditor(pageLoader.getSlideShow(),
            (PowerPointViewer) getContext());
        VersionCompatibilityUtils.getInstance().setLayerType(this, View.LAYER_TYPE_SOFTWARE);

        popup = new PopupWindowHelper(AppResources.AppLayouts.slide_hit_popup, powerPointViewer);
        popup.setChildClickListener(this);
        popup.setDismissCallback(dismissListener);


        ResizableShapeViewGroup testView = (ResizableShapeViewGroup)(((View)getParent ()).findViewById(AppResources.AppViewIds.edit_view_group));
        testView.setShapeListener(this);
    }

    /**
     * Empty, so nothing is painted behind the slide tiles.
     */
    @Override
    protected void drawPageBackground(Canvas canvas, PageView.PageState ps, float scale,
        int canvasWidth, int canvasHeight) {
    }

    /**
     * Picks the editor for the shape. An AutoShape with a null getTextRun() gets a simple view, and any other
     * AutoShape gets the auto-shape editor. at gets the text editor, and ah or y get a simple view.
     * Shapes failing arT(), and any other type, return false with no group kept. On success the
     * shape is hidden and scrolling is disabled until finishEditing.
     */
    public boolean beginEdit(org.apache.poi.hslf.b.w shape, boolean enterEdit) {

        selectedShape =shape;
        // Closes any edit in progress so only one group is bound at a time.
        dismissEditing();

        int currentPage = pageLoader.getCurrentPage();

        // Looked up on every edit; each rejecting branch below sets it back to null so the rest of
        // the view does not treat the shape as being edited.
        resizableGroup = (ResizableShapeViewGroup) (
            ((View) getParent()).findViewById(AppResources.AppViewIds.edit_view_group));

        if (shape instanceof org.apache.poi.hslf.b.AutoShape) {
            org.apache.poi.hslf.b.AutoShape edit2 = (org.apache.poi.hslf.b.AutoShape) shape;

            if (!edit2.arT()) {
                resizableGroup = null;
                return false;
            }
            View child;
            if(edit2.getTextRun() == null) {
                simpleShapeView = new SimpleShapeView(getContext(), shape, getScale(), currentPage);
                child = simpleShapeView;
                resizableGroup.addView(simpleShapeView);
            } else {
                SlideEditAutoShape sv = (SlideEditAutoShape) resizableGroup.findViewById(AppResources.AppViewIds.edit_auto_shape);
                sv.setTextFormat(textEditor);
                sv.setShape(edit2, currentPage);
                sv.setZoom(getScale());
                sv.resetZoom();
                sv.setVisibility(View.VISIBLE);
                editView = sv;
                child = sv;
            }

            resizableGroup.bind((PowerPointViewer) getContext(), child, edit2, scaleMapper, pageLoader, this);
            textEditor.setListener(resizableGroup);
        } else if (shape instanceof at) {
            at edit = (at) shape;

            if (!edit.arT()) {
                resizableGroup = null;
                return false;
            }

            SlideEditText sv = (SlideEditText) resizableGroup.findViewById(AppResources.AppViewIds.edit_text);
            sv.setTextFormat(textEditor);
            sv.setShape(edit, currentPage);
            sv.setZoom(getScale());
            sv.resetZoom();
            sv.setVisibility(View.VISIBLE);
            editView = sv;

            resizableGroup.bind((PowerPointViewer) getContext(), sv, edit,
                scaleMapper, pageLoader, this);
            textEditor.setListener(resizableGroup);
        } else if (shape instanceof ah || shape instanceof y) {
            simpleShapeView = new SimpleShapeView(getContext(), shape, getScale(), currentPage);
            resizableGroup.addView(simpleShapeView);
            resizableGroup.bind((PowerPointViewer) getContext(), simpleShapeView, shape,
                    scaleMapper, pageLoader, this);
        } else {
            resizableGroup = null;
            return false;
        }
        resizableGroup.setShapeListener(this);
        disableScrolling(); // Selection component initiates dragging, so we
        // don't want scrollView to scroll
        shape.setVisible(false);
        // Rerendered after the shape is hidden, so the slide is drawn without it.
        renderCurrentPage();

        // The second argument tells the host whether a text edit view is in use.
        editCallbacks.setEditState(true, editView != null);
        if (enterEdit) {
            editCallbacks.setNotesVisible(true);
            editCallbacks.onEditStateChanged();
        }
        // Saved after the edit is set up; finishEditing restores it.
        pageBeforeEdit = fitMode;
        return true;
    }

    /**
     * Wraps beginEdit so any Throwable becomes an error dialog and clears the group and edit view;
     * the boolean result is dropped, so callers test resizableGroup instead.
     */
    public void startEdit(org.apache.poi.hslf.b.w shape, boolean enterEdit) {
        try {
            beginEdit(shape, enterEdit);
        } catch (Throwable t) {
            PowerPointViewer ppv = (PowerPointViewer) getContext();
            ErrorDialogs.showErrorWithListener(ppv, t, null, null,
                ppv.getSourceFile(), ppv.getDisplayName());
            resizableGroup = null;
            editView = null;
        }
    }

    /**
     * A long press on the hit shape enters edit mode with enterEdit false and hands the same event
     * to the group so dragging starts at once.
     */
    @Override
    protected void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        if (!isGestureActive() && hitShape != null)
        {
            AnalyticsLogger.logSlideViewLongPress();
            startEdit(hitShape, false);
            if (resizableGroup != null) {
                resizableGroup.beginDrag(e);

                hitShape = null;
                clearHighlight();
                dismissPopup();
            }
        }

    }

    /**
     * Taps the base class does not consume go to the tap listener.
     */
    @Override
    protected boolean onSingleTapConfirmed(MotionEvent e) {
        boolean ok = super.onSingleTapConfirmed(e);
        if (!ok) {
            return tapListener.onSingleTapConfirmed(e);
        }
        return ok;
    }

    /**
     * Zooms about (cx, cy) from scale dip to zoom. The mapper is set back to the old scale while
     * the group commits, so its positions are converted at the scale they were made at, then
     * switched to the new scale for refresh.
     */
    @Override
    protected void zoomTo(float zoom, float dip, float cx, float cy) {
        dismissPopup();
        clearHighlight();
        scrollForZoom(zoom, dip, cx, cy);
        if (resizableGroup != null) {
            scaleMapper.setScale(dip);
            resizableGroup.onBeforeCommit();
            scaleMapper.setScale(zoom);
            resizableGroup.refresh();
        }
        if (editView != null) {
            editView.setZoomEnabled(true);
            editView.setZoom(zoom);
        }
        scaleMapper.setScale(zoom);
        scaleMapper.notifyChanged();
    }

    /**
     * Keeps the content point under (cx, cy) fixed: newScroll = (scroll + c) * zoom / dip - c,
     * clamped to the scroll range, or centered when the page fits. Scroll 100, cx 200 and zoom 2
     * from dip 1 give 400.
     */
    protected void scrollForZoom(float zoom, float dip, float cx,
        float cy2) {
        float desiredX;

        if (getScaledWidth(zoom) <= getWidth()) {
// the page is narrower than the screen
            desiredX = getCenterOffsetX(zoom);
        } else {
            desiredX = (getScrollX() + cx) * zoom / dip
                - cx;
            if (desiredX < getMinScrollX()) {
                desiredX = getMinScrollX();
            } else if (desiredX > getScaledWidth(zoom) - getWidth()) {
                desiredX = getScaledWidth(zoom) - getWidth();
            }
        }
        float desiredY;
        if (getScaledHeight(zoom) <= getHeight()) {
// the page is shorter than the screen
            desiredY = getCenterOffsetY(zoom);
        } else {
            desiredY = (getScrollY() + cy2) * zoom / dip
                - cy2;
            if (desiredY < getMinScrollY()) {
                desiredY = getMinScrollY();
            } else if (desiredY > getScaledHeight(zoom) - getHeight()) {
                desiredY = getScaledHeight(zoom) - getHeight();
            }
        }
        int roundedX = (int) (desiredX + 0.5);
        int roundedY = (int) (desiredY + 0.5);
        // When the rounded position is unchanged, scrollTo is skipped and the new scale is
        // rendered directly.
        if (getScrollX() == roundedX && getScrollY() == roundedY)
            renderAtScale(zoom);
        else
            scrollTo(roundedX, roundedY);

        if (zoomListener != null) zoomListener.onViewportChanged(this);
    }

    /**
     * Passes the opposite of the scroll delta to the edit group, then lets the mapper's listener
     * know the mapping moved.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (resizableGroup != null) {
            resizableGroup.scrollBy(oldl - l, oldt - t);
        }
        scaleMapper.notifyChanged();
    }

    /**
     * While text editing, keeps the cursor on screen after a resize: if the cursor is outside the
     * new visible area in edit mode, the view centers on it, otherwise it re-fits the page, and
     * fitMode becomes 0. A null scroll offset re-fits and returns before the mapper and host are
     * notified.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (resizableGroup != null && editView != null && editView.getView() != null) {
            PointF cursor = editView.getScrollOffset();
            if (cursor == null) {
                scrollToPage(false, resizableGroup.isEditMode());
                return;
            }
            Rect visible = new Rect(getScrollX(), getScrollY(), getScrollX() + w, getScrollY() + h);
            int cursorX = (int) (visible.left + editView.getView().getLeft() + cursor.x);
            float viewTop = visible.top + editView.getView().getTop();
            int cursorY = (int) (cursor.y + viewTop);
            // Keep the cursor visible after the size change
            if (resizableGroup.isEditMode() && !visible.contains(cursorX, cursorY)) {
                // With a 400 by 600 view and the cursor at (700, 900), this asks for scroll (500,
                // 600).
                clampScroll(cursorX - visible.width() / 2, cursorY - visible.height() / 2);
            } else {
                scrollToPage(false, resizableGroup.isEditMode());
            }
            fitMode = 0;
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        scaleMapper.notifyChanged();
        editCallbacks.onNotesReady();
    }

    /**
     * Menu items go to the text editor only during text editing; otherwise they are reported
     * unhandled.
     */
    public boolean handleMenuItemClick(int id) {
        if (editView == null)
            return false;
        return textEditor.handleMenuItemClick(id);
    }

    public void addContextMenuItems(Menu menu) {
        if (editView != null)
            textEditor.addContextMenuItems(menu);
    }

    /**
     * Resets the cursor, so the next search starts from the current slide.
     */
    public void clearSearchState() {
        textShape = null;
        searchPath.clear();
        invalidate();
    }

    /**
     * The highlight and popup refer to shapes on the slide being left, so they are cleared first.
     */
    @Override
    public boolean goToPage(int offset) {
        clearHighlight();
        dismissPopup ();
        return super.goToPage(offset);
    }

    /**
     * With isEditing true the insert command is forgotten first, so finishEditing does not call
     * aRA() for it.
     */
    @Override
    public void onSelectionRequested(boolean isEditing) {
        if (isEditing)
            insertTextCommand = null;
        finishEditing();
    }

    /**
     * Like insertTextShape, but the command is not kept, so finishEditing never calls aRA() for
     * it.
     */
    public void insertAutoShape(int type) {
        int slideIndex = pageLoader.getCurrentPage();
        InsertAutoShapeCommand insertAutoShapeCommand = new InsertAutoShapeCommand();
        org.apache.poi.hslf.b.w sh = insertAutoShapeCommand.insertAutoShape(slideIndex,
            pageLoader._slideShow, type);

        try {
            pageLoader._slideShow.c(insertAutoShapeCommand);
        } catch (IOException e) {
            ErrorDialogs.showError(powerPointViewer, e);
        }
        startEdit(sh, true);
    }

    /**
     * Handles the popup's three buttons, then clears the highlight and dismisses the popup.
     */
    @Override
    public void onClick(View v)
    {
        AnalyticsLogger.logSlideViewAction(v.getId ());
        if (v.getId () == AppResources.AppViewIds.hyperlink_action)
        {
            ActionHandler.performAction(actionTarget.action, actionCallback, powerPointViewer);
        } else if (v.getId () == AppResources.AppViewIds.edit_shape)
        {

            if (hitShape != null)
            {
                startEdit(hitShape, true);
                // Cleared so the same hit is not reused by a later long press or click.
                hitShape = null;
            }
        } else if (v.getId () == AppResources.AppViewIds.shape_action)
        {
            if (shapeActionListener != null && hitShape instanceof ah)
            {
                shapeActionListener.onShapeAction((ah)hitShape);
            }
        }
        clearHighlight();
        popup.dismiss ();
    }

    /**
     * Touch-down position, used to tell a tap from a drag while a highlight is shown.
     */
    float downX;
    float downY;

    /**
     * Keys the base class does not use call onEnterEdit on the group and go to the edit view, but
     * are still reported unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(super.onKeyDown(keyCode, event)) {
            return true;
        } else {
            if(resizableGroup != null) {
                resizableGroup.onEnterEdit();
            }
            if(editView != null) {
                editView.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    /**
     * Navigation for hyperlink actions; onPageSelected takes a 1-based page number, so page 3 goes
     * to index 2, and first or last page does nothing on an empty show.
     */
    ActionHandler.ActionCallback actionCallback = new ActionHandler.ActionCallback()
    {
        @Override public void onNextPage()
        {
            goToNextPage();
        }

        @Override public void onFirstPage()
        {
            if (pageLoader.pages() != 0)
            {
                goToPage (0);
            }
        }

        @Override public void onLastPage()
        {
            if (pageLoader.pages() != 0)
            {
                goToPage(pageLoader.pages () - 1);
            }
        }

        @Override public void onPreviousPage()
        {
            goToPreviousPage();
        }

        @Override public void onPageSelected(int page)
        {
            goToPage(page - 1);
        }
    };

    private void setHitBounds(org.apache.poi.hslf.b.w hit)
    {
        hitBounds = hit.TK();
    }

    /**
     * A touch-down that hits nothing clears any earlier highlight and popup.
     */
    public boolean handleTouch(MotionEvent event) {
        boolean hasHit = selectShapeAt(event);
        if (!hasHit) {
            clearHighlight();
            dismissPopup();
        }
        return hasHit;
    }

    /**
     * A down selects and records the position. While a highlight exists, moves within the touch
     * slop are swallowed, an up shows the popup, and any other event cancels the highlight. While
     * the group tracks a drag, events skip the base class so the page does not scroll under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!hasFocus())
            requestFocusFromTouch();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            handled =handleTouch(event);
            downX = event.getX();
            downY = event.getY();
        } else if (hasHighlight()) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                int dx = (int) Math.abs(downX - event.getX());
                int dy = (int) Math.abs(downY - event.getY());

                if (dx < ViewConfiguration
                    .get(powerPointViewer)
                    .getScaledTouchSlop() && dy < ViewConfiguration
                    .get(powerPointViewer).getScaledTouchSlop()) {
                    return true;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showPopupAt(event);
            } else {
                clearHighlight();
                dismissPopup();
            }
        } else if (resizableGroup != null && resizableGroup.isTracking()) {
            return handled;
        }

        handled |= super.onTouchEvent(event);
        return handled;
    }

    /**
     * Any scroll moves the content under the popup and highlight, so both are dropped.
     */
    @Override
    public void scrollBy (int x, int y)
    {
        super.scrollBy (x, y);
        dismissPopup();
        clearHighlight();
    }

    /**
     * Same as scrollBy: the popup and highlight are dropped after the scroll.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        dismissPopup();
        clearHighlight();
    }

}
