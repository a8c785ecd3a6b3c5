/*
 * Drives the slide magnifier from a seek bar. show inflates a match-parent popup holding a
 * ThumbnailsViewer and prepares the slider, whose range is split into one slot per slide. During a
 * drag, each user change becomes a slide index plus a fraction toward the next slide, which is
 * passed to the viewer. On release the index is rounded and reported through ToolbarListener,
 * unless the touch ended outside the slider and preview area, in which case the slider returns to
 * where the drag began. show must run before selectIndex or any drag, since it creates the slider
 * state.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;

import java.util.HashMap;
import java.util.Map;

public class ThumbnailsMagnifier extends LinearLayout {
    private ThumbnailsViewer viewer;
    private PopupWindow popupWindow;
    private SeekBar slider;
    private int count;
    private int currentIndex;
    private ToolbarListener toolbarListener;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> slotStarts = new HashMap<Integer, Integer>();
    private int slotSize;
    private int halfSlot;
    private int maxProgress;
    /**
     * Slide index for every progress value from 0 to maxProgress.
     */
    private int[] indexByProgress;
    /**
     * Set by the touch listener; finishDrag commits the drag when true and undoes it when false.
     */
    private boolean inSlider;
    private SliderDragListener seekListener;

    public ThumbnailsMagnifier(Context context) {
        super(context);
    }
    public ThumbnailsMagnifier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ThumbnailsMagnifier(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show(MagnifierSource source, ToolbarListener toolbarListener, Point size) {
        // Defaults: 7 thumbnail places, with weights from 1.0 down to 0.2.
        show(source, toolbarListener, 7, 1.0f, 0.2f, size);
    }
    public void show(MagnifierSource source, ToolbarListener toolbarListener, int count, float maxValue,
                     float minValue, Point size) {
        // The slide count comes from the source; the count parameter only goes to the viewer as
        // its number of thumbnail places.
        this.count = source.getCount();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(LayoutIds.pp_magnifier_popup, null);

        popupWindow = new PopupWindow(getContext());
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setContentView(layout);

        viewer = (ThumbnailsViewer) layout.findViewById(IdRes.pp_magnification_viewer);
        viewer.setup(source, count, maxValue, minValue, size);

        setupSlider();

        currentIndex = 0;

        setToolbarListener(toolbarListener);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupSlider() {
        slider = (SeekBar) findViewById(IdRes.pp_magnification_slider);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Uses the longer screen side, so the range is the same in either orientation.
        int sW = wm.getDefaultDisplay().getWidth();
        int sH = wm.getDefaultDisplay().getHeight();
        int screenWidth = sW > sH ? sW : sH;
        maxProgress = screenWidth - (slider.getPaddingLeft() + slider.getPaddingRight());
        slider.setMax(maxProgress);
        seekListener = new SliderDragListener();
        // The listener is detached while progress is reset to 0, so no listener sees the reset.
        slider.setOnSeekBarChangeListener(null);
        slider.setProgress(0);
        slider.setOnSeekBarChangeListener(seekListener);
        slider.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                int topMargin = ((LinearLayout.LayoutParams)slider.getLayoutParams()).topMargin;
                int bottomMargin = ((LinearLayout.LayoutParams)slider.getLayoutParams()).bottomMargin;
                // Negative: the area reaches above the slider by its top margin, the thumbnail
                // height and the 40 px maximum lift from applyBottomPadding.
                int borderBottom = (topMargin + (viewer.getScaleHelper().getHeight() + 40)) * -1;
                int borderTop = bottomMargin + slider.getHeight();
                boolean forceMove;

                // Touches leaving the slider and preview area end the drag and are consumed
                boolean inside = (0 <= x && x <= slider.getWidth() &&
                        borderBottom <= y && y <= borderTop);
                if (inside) {
                    inSlider = true;
                    forceMove = false;
                } else {
                    inSlider = false;
                    seekListener.finishDrag();
                    forceMove = true;
                }
                // Returning true for outside touches keeps the SeekBar from handling them.
                return forceMove;
            }
        });
        computeSlots();
    }

    // Maps every slider position to a slide index; the first and last slots get an extra half slot
    private void computeSlots() {
        indexByProgress = new int[maxProgress + 1];
        // With maxProgress 1000 and count 7, slotSize is 142 and mod is 6. Slot 0 covers 0..213
        // (142 + 71 + 1). Slots 1 to 5 take 143 positions each, starting at 214, 357, 500, 643 and
        // 786. Slot 6 starts at 929 and runs to 1000.
        slotSize = maxProgress / count;
        int mod = maxProgress % count;

        halfSlot = slotSize / 2;
        int secondHalfSlot = slotSize - halfSlot;
        int index = 0;
        int position = 0;
        slotStarts.put(index, 0);
        int slotCurrentSize = slotSize + halfSlot;

        // The remainder is spread one extra position per slot, starting with the first slot.
        if (mod > 0) {
            mod -= 1;
            slotCurrentSize++;
        }
        for (int i = 0; i <= maxProgress; i++) {
            indexByProgress[i] = index;
            position++;
            if (position == slotCurrentSize) {
                index++;
                slotStarts.put(index, i + 1);
                slotCurrentSize = slotSize;
                if (index == count - 1)
                    slotCurrentSize += secondHalfSlot;
                if (mod > 0) {
                    mod -= 1;
                    slotCurrentSize++;
                }
                position = 0;
            }
        }
    }

    public void selectIndex(int selectIndex) {
        // Out-of-range indexes are ignored. The last slide goes to maxProgress and the others go
        // to the start of their slot. A programmatic setProgress is not from the user, so the
        // listener only records it.
        if (0 <= selectIndex && selectIndex < count) {
            currentIndex = selectIndex;
            int progress;
            if (currentIndex == count - 1)
                progress = maxProgress;
            else
                progress = slotStarts.get(currentIndex);
            slider.setProgress(progress);
        }
    }

    public void setToolbarListener(ToolbarListener listener) {
        toolbarListener = listener;
    }

    public void releaseViews() {
        if (viewer != null)
            viewer.release();
    }

    private class SliderDragListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Last progress seen, including programmatic changes, so a drag starts from the selected
         * position.
         */
        private int progress;
        private boolean _running;
        /**
         * Progress when the drag began; it is restored if the drag ends outside the area.
         */
        private int startProgress;

        /**
         * Returns 0 for a single slide, for the last slide and within the first half slot of slide
         * 0. Otherwise it gives the position between this slot's start and the next one, with
         * slide 0 measured from halfSlot. With count 7 and maxProgress 1000, slide 2 spans
         * 357..500, so progress 428 gives 71/143, about 0.5.
         */
        private float computeFraction(int progress) {
            float fraction = 0;
            if (count != 1 && (currentIndex != count - 1) && (currentIndex != 0 || progress >= halfSlot)) {
                float start = slotStarts.get(currentIndex);
                if (currentIndex == 0)
                    start += halfSlot;
                float end = slotStarts.get(currentIndex + 1);
                fraction = (progress - start) / (end - start);
            }
            return fraction;
        }

        void finishDrag() {
            _running = false;
            popupWindow.dismiss();
            if (inSlider) {
                float fraction = computeFraction(progress);
                if (toolbarListener != null) {
                    toolbarListener.onDragEnd();
                    // More than halfway toward the next slide counts as the next slide.
                    if (fraction > 0.5)
                        currentIndex++;
                    toolbarListener.onIndexChanged(currentIndex);
                }
            } else {
                // Restores the starting progress and the slide of that slot.
                progress = startProgress;
                currentIndex = indexByProgress[progress];
                slider.setProgress(startProgress);
                if (toolbarListener != null)
                    toolbarListener.onDragEnd();
            }
        }

        void startDrag(SeekBar seekBar) {
            _running = true;
            // progress still holds the value from before the change that started the drag.
            startProgress = progress;
            if (toolbarListener != null)
                toolbarListener.onDragStart();

            float fraction = computeFraction(progress);

            viewer.updatePreview(seekBar, progress,fraction,currentIndex);

            popupWindow.showAtLocation((View) getParent(), Gravity.NO_GRAVITY, 0, 0);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A user change with no drag running starts one here, and _running keeps it from
                // starting twice.
                if (!_running)
                    startDrag(seekBar);

                currentIndex = indexByProgress[progress];
                float fraction = computeFraction(progress);

                viewer.updatePreview(seekBar, progress, fraction, currentIndex);
            }
            // Recorded even for programmatic changes.
            this.progress = progress;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startDrag(seekBar);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            finishDrag();
        }
    }

    /**
     * onDragStart is called when a drag begins and onDragEnd when it ends. onIndexChanged follows
     * only if the release was inside the area.
     */
    public interface ToolbarListener {
        void onIndexChanged(int newIndex);
        void onDragStart();
        void onDragEnd();
    }
}
