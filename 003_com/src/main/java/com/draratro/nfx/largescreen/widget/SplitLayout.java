/*
 * A LinearLayout that, on a two-display device, can arrange its children around the boundary
 * between the displays. init reads the default display, the display count and a screen-space split
 * offset. On each pass, onMeasure and onLayout then pick one of three behaviors: plain
 * LinearLayout behavior, an even split of visible children into the two regions (layoutSplit), or
 * a run with orientation and zero/MATCH_PARENT sizes swapped and then restored. The XML attributes
 * orientationPolicy and layoutWeightPolicy pick the mode. From the second layout pass on, once
 * hitRects has been filled, a child marked fit_to_parent takes the whole area and hides the
 * others.
 */
package com.draratro.nfx.largescreen.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draratro.nfx.android.internal.util.MultiDisplayInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SplitLayout extends LinearLayout {
    private static final Point ZERO;
    private static int minExtent = 400;
    /**
     * Null until the first layout pass without fitting; it then holds each child's hit rectangle,
     * and once it is non-null onLayout can switch to fitting-child mode.
     */
    private Rect[] hitRects;
    /**
     * Children that onLayout turned from VISIBLE to INVISIBLE for the fitting child; on the next
     * pass without fitting they are made VISIBLE again and the list is cleared.
     */
    private final ArrayList<View> hiddenViews;
    /**
     * Holds, for each child changed by setOrientationTemporarily, its original (height, width) in
     * that order; restoreLayoutParams writes them back and empties the map.
     */
    private Map<View, Pair<Integer, Integer>> savedLayoutSizes;
    /**
     * Both policies stay 0 unless the matching XML attribute equals "device", which makes them 1;
     * together with displayCount they select the branch taken in onMeasure and onLayout.
     */
    private int orientationPolicy = 0;
    private int layoutWeightPolicy = 0;
    private Display defaultDisplay;
    private int displayCount;
    /**
     * Split offset from computeOffset, stored with x and y swapped when the default display was
     * portrait at init.
     */
    private Point screenOffset;
    private boolean unusedFlag = true;
    private boolean fitting = false;

    /**
     * Orientation that restoreLayoutParams puts back, captured before each temporary change.
     */
    private int savedOrientation;
    /**
     * While false, requestLayout is swallowed; it is cleared only around setOrientation calls made
     * during measure or layout.
     */
    private boolean layoutRequestAllowed;

    static {
        ZERO = new Point(0, 0);
    }

    public SplitLayout(Context context) {
        super(context);
        hiddenViews = new ArrayList<View>();
        savedOrientation = 0;
        layoutRequestAllowed = true;
        savedLayoutSizes = new HashMap<View, Pair<Integer, Integer>>(1);
        init();
    }

    public SplitLayout(Context context, AttributeSet attribSet) {
        super(context, attribSet);
        hiddenViews = new ArrayList<View>();
        savedOrientation = 0;
        layoutRequestAllowed = true;
        savedLayoutSizes = new HashMap<View, Pair<Integer, Integer>>(1);
        init();
        // Attributes are looked up with a null namespace, so plain unprefixed names are read; any
        // value other than "device", or no value, keeps the policy at 0.
        String string = attribSet.getAttributeValue(null, "orientationPolicy");
        if (string != null && string.equals("device")) {
            orientationPolicy = 1;
        }
        string = attribSet.getAttributeValue(null, "layoutWeightPolicy");
        if (string != null && string.equals("device")) {
            layoutWeightPolicy = 1;
        }
    }


    /**
     * Scans displays in index order and returns the offset of the first one placed purely to the
     * right (x > 0, y == 0) or purely below (x == 0, y > 0), keeping only that coordinate; offsets
     * (0,0) and (1080,0) give (1080,0). If no display matches, the result stays (0,0).
     */
    private static Point computeOffset(MultiDisplayInfoImpl displayInfo) {
        int i;
        int x;
        int y;
        Point offset = new Point(0, 0);
        int display_count = displayInfo.getCount();
        for (i = 0; i < display_count; ++i) {
            x = displayInfo.getOffsetX(i);
            y = displayInfo.getOffsetY(i);
            if (x > 0 && y == 0) {
                offset.x = x;
                break;
            }

            if (x == 0 && y > 0) {
                offset.y = y;
                break;
            }
        }
        return offset;
    }

    /**
     * Forces the child to exactly r - l by b - t before placing it, so the child's own size
     * preferences are ignored.
     */
    private void layoutChild(View child, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        child.layout(l, t, r, b);
    }

    /**
     * Places every non-GONE child into two regions cut at the display split, in view-local
     * coordinates; the first half of the children, rounded down, share rect1 and the rest share
     * rect2, each region divided evenly.
     */
    private void layoutSplit(boolean changed, int l, int t, int r, int b) {
        Rect upperRect;
        int childCount = getChildCount();

        boolean landscape = isLandscape(defaultDisplay);

        Rect viewRect = new Rect();
        Point viewOffset = new Point();
        // The view's screen offset converts the screen-space split into local coordinates.
        getGlobalVisibleRect(viewRect, viewOffset);

        Point pos = screenOffset;
        // When the display orientation matches the one seen in init, this swap undoes the one made
        // there, so pos equals the computeOffset result.
        if (!landscape) {
            pos = new Point(screenOffset.y, screenOffset.x);
        }

        Rect rect1 = new Rect();
        rect1.left = 0;
        rect1.top = 0;
        // A zero coordinate means no split on that axis, so rect1 takes the full extent; pos
        // (1080,0), view at screen (0,0) and size 2160 by 1800 give rect1 (0,0,1080,1800) and
        // rect2 (1080,0,2160,1800).
        rect1.right = (pos.x == 0) ? (r - l) : (pos.x - viewOffset.x);
        rect1.bottom = (pos.y == 0) ? (b - t) : (pos.y - viewOffset.y);

        Rect rect2 = new Rect();
        rect2.left = (pos.x != 0) ? (pos.x - viewOffset.x) : 0;
        rect2.top = (pos.y == 0) ? 0 : (pos.y - viewOffset.y);
        rect2.right = (r - l);
        rect2.bottom = (b - t);

        int nSpliter = 0;
        int i = 0;
        while (true) {
            if (i >= childCount) {
                break;
            }
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                ++nSpliter;
            }
            ++i;
        }

        // With 3 visible children n1 is 1 and n2 is 2; with a single child n1 is 0, so it lands in
        // rect2 and rect1 stays empty. Each division below runs only when its count is at least 1.
        int n1 = nSpliter / 2;
        int n2 = nSpliter - n1;

        int k = 0;
        for (int j = 0; j < childCount; j++) {
            View child = getChildAt(j);
            if (child.getVisibility() != View.GONE) {
                if (k < n1) {
                    int cl = rect1.left;
                    int ct = rect1.top;
                    int cr = rect1.right;
                    int cb = rect1.bottom;
                    int width = rect1.width();
                    int height = rect1.height();

                    // Equal left edges mean the split runs horizontally (pos.x is 0), so children
                    // in a region are stacked top to bottom; otherwise they sit side by side.
                    // Integer division can leave up to n - 1 pixels unused at the far edge.
                    if (rect1.left == rect2.left) {
                        height = height / n1;
                        ct = ct + k * height;
                        cb = ct + height;
                    } else {
                        width = width / n1;
                        cl = cl + k * width;
                        cr = cl + width;
                    }

                    upperRect = new Rect(cl, ct, cr, cb);
                } else {
                    Rect rect = rect2;

                    int cl = rect.left;
                    int ct = rect.top;
                    int cr = rect.right;
                    int cb = rect.bottom;
                    int width = rect.width();
                    int height = rect.height();

                    if (rect1.left == rect2.left) {
                        height = height / n2;
                        // k - n1 is the child's index within rect2.
                        ct = ct + (k - n1) * height;
                        cb = ct + height;
                    } else {
                        width = width / n2;
                        cl = cl + (k - n1) * width;
                        cr = cl + width;
                    }

                    upperRect = new Rect(cl, ct, cr, cb);
                }

                child.measure(MeasureSpec.makeMeasureSpec(upperRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(upperRect.height(), MeasureSpec.EXACTLY));
                child.layout(upperRect.left, upperRect.top, upperRect.right, upperRect.bottom);

                ++k;
            }
        }
    }

    /**
     * Judged only from the display's current width and height, so a square display counts as
     * portrait.
     */
    private static boolean isLandscape(Display display) {
        return display.getWidth() > display.getHeight();
    }

    /**
     * Returns the last child whose params have fitToParent set, or null; every child's params must
     * be SplitLayoutParams for the cast to succeed.
     */
    private View findFittingChild() {
        View fittingChild = null;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            SplitLayoutParams splLayoutParams = (SplitLayoutParams)child.getLayoutParams();
            if (splLayoutParams.isFitToParent()) {
                fittingChild = child;
            }
        }
        return fittingChild;
    }

    private boolean isLayoutRequestAllowed() {
        return layoutRequestAllowed;
    }

    /**
     * Puts savedOrientation back while requests are blocked, so setOrientation schedules no new
     * pass, then writes back the saved sizes; it requests no layout itself.
     */
    private void restoreLayoutParams() {
        layoutRequestAllowed = false;
        setOrientation(savedOrientation);
        layoutRequestAllowed = true;
        Set<View> set = savedLayoutSizes.keySet();
        for (View view : set) {
            Pair<Integer, Integer> pair = savedLayoutSizes.get(view);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = pair.first.intValue();
            layoutParams.width = pair.second.intValue();
        }
        savedLayoutSizes.clear();
    }

    /**
     * These overrides give children added by XML or code SplitLayoutParams, which findFittingChild
     * casts to; default params fill the parent in both directions.
     */
    @Override
    public SplitLayoutParams generateLayoutParams(AttributeSet attribSet) {
        return new SplitLayoutParams(getContext(), attribSet);
    }

    @Override
    protected SplitLayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new SplitLayoutParams(layoutParams);
    }

    @Override
    protected SplitLayoutParams generateDefaultLayoutParams() {
        return new SplitLayoutParams(SplitLayoutParams.MATCH_PARENT, SplitLayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof SplitLayoutParams;
    }

    /**
     * Display count and split offset are read once here; only the orientation is rechecked on
     * later passes through isLandscape.
     */
    private void init() {
        MultiDisplayInfoImpl multiDisplayInfo = MultiDisplayInfoImpl.getInstance();

        defaultDisplay = multiDisplayInfo.getDefaultDisplay();
        displayCount = multiDisplayInfo.getCount();

        Point screenOffset = computeOffset(multiDisplayInfo);

        if (isLandscape(defaultDisplay)) {
            this.screenOffset = new Point(screenOffset.x, screenOffset.y);
        } else {
            this.screenOffset = new Point(screenOffset.y, screenOffset.x);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();

        View fittingChild = findFittingChild();
        // Fitting mode needs both a fit_to_parent child and a filled hitRects, so the first pass
        // always takes the normal path.
        if ((fittingChild != null) && (hitRects != null)) {
            fitting = true;
            layoutChild(fittingChild, 0, 0, r - l, b - t);
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // Only VISIBLE children are hidden and recorded, so children already INVISIBLE or
                // GONE keep their state when fitting ends.
                if (child != fittingChild && child.getVisibility() == View.VISIBLE) {
                    child.setVisibility(View.INVISIBLE);
                    hiddenViews.add(child);
                }
            }
        } else {
            fitting = false;
            Iterator<View> iterator = hiddenViews.iterator();
            while (iterator.hasNext()) {
                iterator.next().setVisibility(View.VISIBLE);
            }
            hiddenViews.clear();

            Point pos = this.screenOffset;

            boolean landscape = isLandscape(defaultDisplay);
            if (!landscape) {
                pos = new Point(screenOffset.y, screenOffset.x);
            }

            // Plain LinearLayout layout runs when there aren't exactly two displays or both
            // policies are 0; layoutSplit runs when both are 1.
            if ((displayCount != 2) || ((orientationPolicy == 0) && (layoutWeightPolicy == 0))) {
                super.onLayout(changed, l, t, r, b);
            } else if ((orientationPolicy == 1) && (layoutWeightPolicy == 1)) {
                layoutSplit(changed, l, t, r, b);
            } else if ((orientationPolicy == 0) && (layoutWeightPolicy == 1)) {
                // With only the weight policy, plain layout is kept when children run across the
                // split (top/bottom split with horizontal orientation, or left/right split with
                // vertical), and layoutSplit is used otherwise.
                if ((pos.y > 0 && getOrientation() == 0) || (pos.x > 0 && getOrientation() == 1)) {
                    super.onLayout(changed, l, t, r, b);
                } else {
                    layoutSplit(changed, l, t, r, b);
                }
            } else {
                // With only the orientation policy, layout runs as is when the orientation already
                // matches the split direction; otherwise it runs with the same switched
                // orientation onMeasure used, then restores. When pos is (0,0) neither test holds
                // and HORIZONTAL is chosen.
                if ((pos.y > 0 && getOrientation() == 1) || (pos.x > 0 && getOrientation() == 0)) {
                    super.onLayout(changed, l, t, r, b);
                } else {
                    if (pos.y > 0) {
                        setOrientationTemporarily(LinearLayout.VERTICAL);
                    } else {
                        setOrientationTemporarily(LinearLayout.HORIZONTAL);
                    }
                    super.onLayout(changed, l, t, r, b);
                    restoreLayoutParams();
                }
            }

            // The first normal pass records every child's hit rectangle and asks for another
            // layout, so a fit_to_parent child takes over on that next pass; the array is sized to
            // the child count at that moment and never rebuilt.
            if (hitRects == null) {
                hitRects = new Rect[childCount];
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    hitRects[i] = new Rect();
                    child.getHitRect(hitRects[i]);
                }
                requestLayout();
            }
        }
    }

    /**
     * The temporary-orientation case is reached only with two displays, orientationPolicy 1 and
     * layoutWeightPolicy 0, the same case as onLayout's last branch, so measuring and layout see
     * the same orientation.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point pos = screenOffset;

        boolean landscape = isLandscape(defaultDisplay);
        if (!landscape) {
            pos = new Point(screenOffset.y, screenOffset.x);
        }

        if ((displayCount != 2) || (orientationPolicy == 0) || (layoutWeightPolicy == 1)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if ((pos.y > 0 && getOrientation() == 1) || (pos.x > 0 && getOrientation() == 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measure with the orientation that follows the device split, then restore
            if (pos.y > 0) {
                setOrientationTemporarily(LinearLayout.VERTICAL);
            } else {
                setOrientationTemporarily(LinearLayout.HORIZONTAL);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            restoreLayoutParams();
        }
    }

    /**
     * Swallowed while layoutRequestAllowed is false, which keeps setOrientation calls made inside
     * measure and layout from scheduling another pass.
     */
    @Override
    public void requestLayout() {
        if (isLayoutRequestAllowed()) {
            super.requestLayout();
        }
    }

    /**
     * Swaps each child sized like a weighted child of the other orientation, e.g. height
     * MATCH_PARENT and width 0 becomes height 0 and width MATCH_PARENT when switching to VERTICAL,
     * saving the old pair; other children are untouched. restoreLayoutParams must follow to undo
     * both the sizes and the orientation.
     */
    private void setOrientationTemporarily(int orientation) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();

            if (orientation == LinearLayout.VERTICAL) {
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                        && lp.width == 0) {
                    savedLayoutSizes.put(child, new Pair<Integer, Integer>(
                            lp.height, lp.width));
                    lp.height = 0;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else if (orientation == LinearLayout.HORIZONTAL) {
                if (lp.height == 0 && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    savedLayoutSizes.put(child, new Pair<Integer, Integer>(lp.height, lp.width));
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.width = 0;
                }
            }
        }

        // Saved after the size swaps and before setOrientation, so restoreLayoutParams returns to
        // the orientation in effect before this call.
        savedOrientation = getOrientation();

        layoutRequestAllowed = false;
        setOrientation(orientation);
        layoutRequestAllowed = true;
    }

    /**
     * Adds a fitToParent flag read from the unprefixed XML attribute fit_to_parent, default false;
     * the constructors that take sizes or other params leave it false.
     */
    public static class SplitLayoutParams extends LinearLayout.LayoutParams {
        private boolean fitToParent = false;

        public SplitLayoutParams(int width, int height) {
            super(width, height);
        }

        public SplitLayoutParams(Context context, AttributeSet attribSet) {
            super(context, attribSet);
            fitToParent = attribSet.getAttributeBooleanValue(null, "fit_to_parent", false);
        }

        public SplitLayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public boolean isFitToParent() {
            return fitToParent;
        }
    }
}
