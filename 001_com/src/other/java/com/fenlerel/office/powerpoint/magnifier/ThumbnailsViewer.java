/*
 * Draws the magnified strip: a row of ThumbnailViews chained left to right, of which only the
 * slides near the slider position are shown. updatePreview weighs slides on both sides of the
 * current index with ScaleHelper and binds each visible view to a slide at its weight. It then
 * overlaps neighbours, orders them so the slide nearest the interpolated position is on top, marks
 * that slide as selected, shifts the row by its left margin and applies lift and fade. setup must
 * be called first, and release frees the bitmaps.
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

import com.fenlerel.office.AppResources.DrawableIds;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("NullableProblems, ConstantConditions")
public class ThumbnailsViewer extends RelativeLayout {
    /**
     * Shared by all viewers, so the RIGHT_OF rules in a row never meet duplicate ids.
     */
    private static int idCounter = 1;
    private static int thumbnailSize = 30;

    private static int nextId() {
        return idCounter++;
    }

    public ThumbnailsViewer(final Context context) {
        super(context);
    }
    public ThumbnailsViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public ThumbnailsViewer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private ThumbnailView[] thumbs;
    private MagnifierSource source;
    private int _size;
    private int selectedIndex;

    private int overlap;
    private ScaleHelper scaleHelper;

    private int getSlotSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // setup uses this constant as the overlap in pixels between neighbouring thumbnails.
        return thumbnailSize;
    }

    private void layoutThumbnails(int count, int centerIndex, float fraction) {
            // Slides left of the centre pair are pulled together by a negative right margin, and
            // slides right of it by a negative left margin.
            for (int i = 0; i < centerIndex; i++) {
                LayoutParams params = (LayoutParams) thumbs[i].getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = -overlap;
                thumbs[i].setLayoutParams(params);
            }
            for (int i = centerIndex + 2; i < count; i++) {
                LayoutParams params = (LayoutParams) thumbs[i].getLayoutParams();
                params.leftMargin = -overlap;
                params.rightMargin = 0;
                thumbs[i].setLayoutParams(params);
            }

            // The centre pair overlaps by an amount that depends on fraction: none at 0.5, full
            // overlap at 0 and 1.
            int offset = scaleHelper.overlapOffset(fraction, overlap);
            LayoutParams params1 = (LayoutParams) thumbs[centerIndex].getLayoutParams();
            LayoutParams params2 = (LayoutParams) thumbs[centerIndex+1].getLayoutParams();
            params1.leftMargin = 0;
            params1.rightMargin = 0;
            params2.leftMargin = -offset;
            params2.rightMargin = 0;
            thumbs[centerIndex].setLayoutParams(params1);
            thumbs[centerIndex+1].setLayoutParams(params2);

        // Outer views are raised first from each end inwards, so nearer ones end up on top; the
        // nearer member of the pair is raised last.
        for (int i = 0; i < centerIndex; i++)
            thumbs[i].bringToFront();
        for (int i = count - 1; i > centerIndex + 1; i--)
            thumbs[i].bringToFront();

        if (fraction <= 0.5) {
            thumbs[centerIndex + 1].bringToFront();
            thumbs[centerIndex].bringToFront();
        } else {
            thumbs[centerIndex].bringToFront();
            thumbs[centerIndex + 1].bringToFront();
        }
    }

    public void setup(final MagnifierSource source, int count, float maxValue, float minValue, Point size) {
        this.source = source;
        _size = count;

        overlap = getSlotSize();

        // The base thumbnail size is the page size times the source scale, and ScaleHelper scales
        // it again by weight.
        int scaledWidth = (int)(this.source.getScale() * size.x);
        int scaledHeight = (int)(this.source.getScale() * size.y);

        scaleHelper = new ScaleHelper(scaledWidth,scaledHeight, maxValue, minValue, _size);

        // Leaves room for size/2 + 1 slides from each walk in updatePreview; for 7 that is 4 + 4 =
        // 8 views.
        thumbs = new ThumbnailView[_size / 2 * 2 + 2];
        View forward = null;
        for (int i = 0; i < thumbs.length; i++) {
            int id = nextId();
            ThumbnailView thumb = new ThumbnailView(id, getContext());
            thumbs[i] = thumb;
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            // Each view sits right of the previous one, and all align to the bottom.
            if (forward != null)
                params.addRule(RIGHT_OF, forward.getId());
            addView(thumb, params);
            forward = thumb;
        }
    }

    private Bitmap blankBitmap;

    /**
     * White placeholder at the base thumbnail size, built once and reused for slides without a
     * thumbnail.
     */
    private Bitmap getBlankBitmap() {
        if (blankBitmap == null) {
            blankBitmap = Bitmap.createBitmap(scaleHelper.getWidth(), scaleHelper.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(blankBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0,0,scaleHelper.getWidth(),scaleHelper.getHeight(),paint);
        }

        return blankBitmap;
    }

    private void bindThumbnail(ThumbnailView thumb, int index, float scale) {
        Bitmap bitmap = source.getThumbnail(index);
        Bitmap validBitmap = bitmap == null ? getBlankBitmap() : bitmap;

        // An earlier update may have hidden this view, so its visibility is restored.
        thumb.setVisibility(VISIBLE);
        thumb.bind(index, validBitmap, scale);
    }

    private void updateSelection(int centerIndex, float fraction) {
        // selectedIndex is a position in thumbs, not a slide number; the nearer member of the
        // centre pair is selected.
        int newIndex = (fraction <= 0.5) ? centerIndex : centerIndex + 1;
        if (newIndex != selectedIndex) {
            thumbs[selectedIndex].setBackground(DrawableIds.pp_thumbnail_background);
            selectedIndex = newIndex;
            thumbs[selectedIndex].setBackground(DrawableIds.pp_thumbnail_background_selected);
        }
    }

    public void updatePreview(SeekBar slider, int progress, float fraction, int currentIndex) {
        // The first view's border is 0 until it has been laid out.
        scaleHelper.setBorderSize(thumbs[0].getBorderSize());

        List<Integer> indexes = new LinkedList<Integer>();
        Map<Integer, Float> weights = new HashMap<Integer, Float>();

        int index = currentIndex;
        // Walks left from the current slide until a weight is 0 or size/2 + 1 slides are taken,
        // inserting at the front to keep the list ascending. With currentIndex 5, fraction 0.3 and
        // min 0.2, slides 2 to 5 weigh 0.27, 0.37, 0.47 and 0.85, so centerIndex is 3.
        for (int i = 0; index >= 0 && i <= _size / 2; i++, index--) {
            float weight = scaleHelper.weightAt(fraction, index,currentIndex);
            if (weight > 0) {
                indexes.add(0, index);
                weights.put(index, weight);
            } else
                break;
        }

        int centerIndex = weights.size() - 1;

        int sourceCount = source.getCount();
        index = currentIndex + 1;
        // Same walk to the right; in the example, slides 6 to 9 weigh 0.65, 0.43, 0.33 and 0.23.
        for (int i = 0; index < sourceCount && i <= _size / 2; i++, index++) {
            float weight = scaleHelper.weightAt(fraction, index, currentIndex);
            if (weight > 0) {
                indexes.add(index);
                weights.put(index, weight);
            } else
                break;
        }

        // values[i] is the weight of the slide bound to thumbs[i].
        float[] values = new float[weights.size()];
        for (int i = 0; i < indexes.size(); i++) {
            int i1 = indexes.get(i);
            values[i] = weights.get(i1);
            bindThumbnail(thumbs[i], i1, values[i]);
        }

        for (int i = indexes.size(); i < thumbs.length; i++)
            thumbs[i].setVisibility(GONE);

        layoutThumbnails(values.length, centerIndex, fraction);

        updateSelection(centerIndex,fraction);

        int scrollX = scaleHelper.computeScrollX(slider, progress, values, centerIndex, fraction, overlap);
        // The negative right margin lets the strip extend past the parent's right edge.
        int marginBottom = -_size * scaleHelper.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.leftMargin = scrollX;
        params.rightMargin = marginBottom;
        setLayoutParams(params);

        // Padding and alpha run last and cover only the visible views, since values holds just
        // those.
        scaleHelper.applyBottomPadding(thumbs, values);
        scaleHelper.applyAlpha(thumbs, values);
    }

    public void release() {
        for (ThumbnailView thumb : thumbs)
            thumb.release();
        source = null;
        if (blankBitmap != null) {
            blankBitmap.recycle();
            blankBitmap = null;
        }
    }

    public ScaleHelper getScaleHelper() {
        return scaleHelper;
    }
}
