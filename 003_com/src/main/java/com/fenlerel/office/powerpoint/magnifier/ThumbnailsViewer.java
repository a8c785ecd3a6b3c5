/*
 * Shows a row of slide thumbnails driven by a seek bar, enlarging slides near the thumb position
 * and shrinking and fading the rest. init creates _size + 1 reusable ThumbnailView children
 * chained left to right, and builds a ThumbnailLayout from the source scale. Each updateForSeek
 * picks the slides around the focus whose weight stays above minScale and binds them to the first
 * views. It hides the other views, sets overlaps and stacking order, moves the selected frame and
 * shifts the whole viewer by its left margin. release drops the source and frees the shared blank
 * bitmap.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fenlerel.office.AppResources;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ThumbnailsViewer extends RelativeLayout {

    private ThumbnailSource source;

    private ThumbnailView[] thumbnailViews;
    private ThumbnailLayout layout;
    private Bitmap blankBitmap;
    /**
     * This is an index into thumbnailViews, not a slide index, for the view wearing the selected
     * frame; it starts at 0.
     */
    private int currentIndex;
    private int overlap;

    /**
     * The counter is static, so ids stay distinct across every viewer in the process, which the
     * RIGHT_OF rules in init rely on.
     */
    private static int viewIdCounter = 1;
    private static int overlapBase = 30;

    private int _size;

    private static int nextViewId() {
        return viewIdCounter++;
    }

    /**
     * The result is overlapBase, which becomes the negative margin between neighbouring thumbnails
     * and also feeds computeScrollX.
     */
    private int computeOverlap() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return overlapBase;
    }

    /**
     * The bitmap is created lazily at the layout's thumbnail size, filled white, and reused for
     * any slide whose bitmap is null until release recycles it. It needs init to have built
     * layout.
     */
    private Bitmap getBlankBitmap() {
        if (blankBitmap == null) {
            blankBitmap = Bitmap.createBitmap(layout.getViewWidth(), layout
                    .getViewHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(blankBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, layout.getViewWidth(), layout.getViewHeight(),
                    paint);
        }

        return blankBitmap;
    }

    private void bindThumbnail(ThumbnailView item, int slideIndex, float scale) {
        Bitmap bitmap = source.getBitmap(slideIndex);
        if (bitmap == null) {
            bitmap = getBlankBitmap();
        }

        item.setVisibility(View.VISIBLE);
        item.show(slideIndex, bitmap, scale);
    }

    /**
     * Views left of focus pull their right neighbour over them by overlap, and views right of
     * focus + 1 slide under their left neighbour. The focus pair overlaps by computeMargin.
     * Stacking is then rebuilt from both ends inward, so views nearer the focus sit on top.
     */
    private void layoutThumbnails(int size, int focus, float factor) {

        for (int i = 0; i < focus; ++i) {
            LayoutParams params = (LayoutParams) thumbnailViews[i]
                    .getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = -overlap;

            thumbnailViews[i].setLayoutParams(params);
        }
        for (int i = focus + 2; i < size; ++i) {
            LayoutParams params = (LayoutParams) thumbnailViews[i]
                    .getLayoutParams();
            params.leftMargin = -overlap;
            params.rightMargin = 0;

            thumbnailViews[i].setLayoutParams(params);
        }

        int margin = layout.computeMargin(factor, overlap);

        LayoutParams paramLeft = (LayoutParams) thumbnailViews[focus]
                .getLayoutParams();
        LayoutParams paramRight = (LayoutParams) thumbnailViews[focus + 1]
                .getLayoutParams();

        paramLeft.leftMargin = 0;
        paramLeft.rightMargin = 0;

        paramRight.leftMargin = -margin;
        paramRight.rightMargin = 0;

        thumbnailViews[focus].setLayoutParams(paramLeft);
        thumbnailViews[focus + 1].setLayoutParams(paramRight);

        for (int i = 0; i < focus; ++i) {
            thumbnailViews[i].bringToFront();
        }

        for (int i = size - 1; i > focus + 1; --i) {
            thumbnailViews[i].bringToFront();
        }

        // At factor 0.5 or below the position is nearer focus, so focus is drawn above focus + 1;
        // past 0.5 the order flips.
        if (factor <= 0.5) {
            thumbnailViews[focus + 1].bringToFront();
            thumbnailViews[focus].bringToFront();
        } else {
            thumbnailViews[focus].bringToFront();
            thumbnailViews[focus + 1].bringToFront();
        }
    }

    /**
     * The selected frame goes to whichever of the pair is nearer, index or index + 1. Drawables
     * are swapped only when that view changes.
     */
    private void updateHighlight(int index, float factor) {
        int newIndex = index;
        if (factor > 0.5) {
            ++newIndex;
        }

        if (newIndex != currentIndex) {
            thumbnailViews[currentIndex]
                    .setContainerBackground(AppResources.AppDrawables.thumbnailFrame);

            currentIndex = newIndex;

            thumbnailViews[currentIndex]
                    .setContainerBackground(AppResources.AppDrawables.thumbnailFrameSelected);
        }
    }

    public void release() {

        for (ThumbnailView view : thumbnailViews) {
            view.clear();
        }

        this.source = null;

        if (blankBitmap != null) {
            blankBitmap.recycle();
            blankBitmap = null;
        }
    }

    public ThumbnailLayout getLayout() {
        return this.layout;
    }

    public void updateForSeek(SeekBar seekBar, int progress, float weight,
            int focus) {

        // Slot widths in ThumbnailLayout include this padding, so it is refreshed before any width
        // is computed.
        layout.setPadding(thumbnailViews[0].getImageOffset());

        List<Integer> slideIndexds = new LinkedList<Integer>();
        Map<Integer, Float> weights = new HashMap<Integer, Float>();

        // Walks left from focus over at most _size / 2 + 1 slides, stopping at the first zero
        // weight. It prepends each slide so the list stays in slide order.
        for (int i = focus, j = 0; i >= 0 && j <= _size / 2; i--, j++) {
            float thisWeight = layout.weightFor(weight, i, focus);
            if (thisWeight > 0.0f) {
                slideIndexds.add(0, i);
                weights.put(i, thisWeight);
            } else {
                break;
            }
        }

        // This is focus's position in slideIndexds: the number of slides kept on the left, focus
        // included, minus one.
        int newFocus = weights.size() - 1;
        int count = source.getCount();

        // Runs the same walk rightwards from focus + 1, appending, bounded by the source count.
        for (int i = focus + 1, j = 0; i < count && j <= _size / 2; i++, j++) {
            float thisWeight = layout.weightFor(weight, i, focus);
            if (thisWeight > 0.0f) {
                slideIndexds.add(i);
                weights.put(i, thisWeight);
            } else {
                break;
            }
        }

        // For example, with minScale 0.3, _size 8, focus 4 and weight 0.3, slides 2 to 7 get 0.37,
        // 0.47, 0.85, 0.65, 0.43 and 0.33. Slides 1 and 8 fall to 0.27 and 0.23 and end the walks,
        // so newFocus is 2.
        float[] scales = new float[weights.size()];

        for (int i = 0; i < slideIndexds.size(); ++i) {
            int index = slideIndexds.get(i);
            
            scales[i] = weights.get(index);
            bindThumbnail(thumbnailViews[i], index, scales[i]);
        }

        // Leftover views are set to GONE so they take no space at the end of the row.
        for (int i = slideIndexds.size(); i < thumbnailViews.length; i++) {
            thumbnailViews[i].setVisibility(View.GONE);
        }

        layoutThumbnails(scales.length, newFocus, weight);
        updateHighlight(newFocus, weight);
        int x = layout.computeScrollX(seekBar, progress, scales, newFocus,
                weight, overlap);

        // The left margin x from computeScrollX slides the row under the thumb, paired with a
        // negative right margin of _size thumbnail widths.
        final int right = -_size * layout.getViewWidth();

        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.rightMargin = right;

        this.setLayoutParams(layoutParams);

        // Padding and alpha are applied after binding and layout, over the first scales.length
        // views.
        layout.applyScales(thumbnailViews, scales);
        layout.applyAlphas(thumbnailViews, scales);
    }

    /**
     * This must run before updateForSeek. size sets both the view count, _size + 1, and
     * ThumbnailLayout's count for the fade band.
     */
    public void init(ThumbnailSource source, int size, float maxScale,
            float minScale, Point layoutSize) {
        this.source = source;
        this._size = size;

        overlap = computeOverlap();
        // The thumbnail size is the source scale times layoutSize, so 0.2 of 1000 x 750 gives 200
        // x 150.
        int thumbWidth = (int) (this.source.getScale() * layoutSize.x);
        int thumbHeight = (int) (this.source.getScale() * layoutSize.y);
        layout = new ThumbnailLayout(thumbWidth, thumbHeight, maxScale,
                minScale, _size);

        thumbnailViews = new ThumbnailView[_size + 1];

        View prev = null;
        for (int i = 0; i <= _size; ++i) {
            ThumbnailView item = new ThumbnailView(nextViewId(), getContext());
            thumbnailViews[i] = item;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Each child is bottom-aligned and RIGHT_OF the previous one, forming one row whose
            // spacing layoutThumbnails adjusts with margins.
            params.addRule(ALIGN_PARENT_BOTTOM);

            if (prev != null) {
                params.addRule(RIGHT_OF, prev.getId());
            }

            this.addView(item, params);
            prev = item;
        }
    }

    public ThumbnailsViewer(Context context) {
        super(context);
    }

    public ThumbnailsViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailsViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
