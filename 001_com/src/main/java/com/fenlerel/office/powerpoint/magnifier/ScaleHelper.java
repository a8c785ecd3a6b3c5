/*
 * Turns a slide's distance from the slider position into a size weight and derives pixel values
 * from those weights: the bottom lift, the fade and the strip's left offset that puts the
 * interpolated centre under the slider thumb. Slide widths include a border, so setBorderSize must
 * be called before computeScrollX.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.widget.SeekBar;

public class ScaleHelper {
    private float maxValue;
    private float minValue;
    private int count;
    private float step;
    private int width;
    private int height;
    private int borderSize;

    public ScaleHelper(int width, int height, float maxValue, float minValue, int size) {
        this.width = width;
        this.height = height;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.count = size;
        this.step = (this.maxValue - this.minValue) / (this.count / 2);
    }

    /**
     * Linear in the absolute distance. It is 1 at 0 and 0.5 at 1, where both branches meet, then
     * drops 0.1 per unit, so 2 gives 0.4 and 6 gives 0.
     */
    public float falloff(float value) {
        value = Math.abs(value);
        if (value <= 1)
            return 1 - 0.5f * value;
        else
            return 0.6f - 0.1f * value;
    }
    private float smoothFalloff(float value) {
        return falloff(value);
    }

    /**
     * The distance is currentIndex - index + factor. With currentIndex 5 and factor 0.3, slide 5
     * gets 0.85 and slide 6 (distance 0.7) gets 0.65. Weights below minValue come back as 0, which
     * callers treat as the end of the visible run.
     */
    public float weightAt(float factor, int index, int currentIndex) {
        float diff = smoothFalloff((currentIndex - index + factor));
        return diff < minValue ? 0 : diff;
    }

    private int scaledWidth(float weight) {
        return (int)(width * weight);
    }
    private int scaledSlideWidth(float weight) {
        return scaledWidth(weight) + 2*borderSize;
    }

    /**
     * Full overlap at fraction 0 and 1, none at 0.5; with overlap 30, fraction 0.25 gives 15.
     */
    public int overlapOffset(float fraction, int overlap) {
        int result;
        if (fraction <= 0.5)
            result = (int)(overlap * (1.0 - 2*fraction));
        else
            result = (int)((fraction-0.5) * 2 * overlap);
        return result;
    }
    /**
     * Distance from the centre slide's left edge to the interpolated centre point. Up to 0.5 it
     * runs from half to all of that slide; past 0.5 it continues into the next slide, minus their
     * changing overlap.
     */
    private int stepOffset(float[] weights, int centerIndex, float fraction, int overlap) {
        int currentSize = scaledSlideWidth(weights[centerIndex]);
        int nextSize = ((centerIndex + 1) < weights.length)
                ? scaledSlideWidth(weights[centerIndex + 1]) : 0;
        int result;
        if (fraction <= 0.5)
            result = (int)(currentSize * (fraction+0.5));
        else
            result = currentSize + (int)((fraction - 0.5) * nextSize) - overlapOffset(fraction, overlap);
        return result;
    }
    private int sumWidths(float[] weights, int from, int to) {
        int result = 0;
        for (int i = from; i <= to; i++)
            result += scaledSlideWidth(weights[i]);
        return result;
    }
    public int computeScrollX(SeekBar slider, int progress, float[] weights, int centerIndex, float fraction, int overlap) {
        int sliderProgress = (int)((float)progress / (float) slider.getMax() * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()));
        int seekOffset = sumWidths(weights, 0, centerIndex-1);
        int stepOffset = stepOffset(weights, centerIndex, fraction, overlap);
        // Slides left of the centre each overlap by overlap pixels, so that width is added back.
        int overlapOffset = centerIndex * overlap;
        int seekCenter = sliderProgress + slider.getPaddingLeft();
        int currentMaxWidth = scaledSlideWidth(maxValue);
        // Keeps a full-weight slide inside the slider's width.
        if (seekCenter < currentMaxWidth / 2)
            seekCenter = currentMaxWidth / 2;
        else if (slider.getWidth() - seekCenter < currentMaxWidth / 2)
            seekCenter = slider.getWidth() - currentMaxWidth / 2;
        return seekCenter - seekOffset - stepOffset + overlapOffset;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }
    public void applyBottomPadding(ThumbnailView[] thumbs, float[] values) {
        float maxSize = maxValue - minValue;
        for (int i = 0; i < values.length; i++) {
            float value = values[i];
            // Weights map linearly to 0..40 px; with max 1.0 and min 0.2, weight 0.6 gives 20.
            int offset = (int)(((value-minValue) / maxSize) * 40);
            thumbs[i].setBottomPadding(offset);
        }
    }
    public void applyAlpha(ThumbnailView[] thumbs, float[] values) {
        // The fade band is the weight gap between distances count/2 - 1 and count/2. For count 7
        // it is falloff(2) - falloff(3) = 0.1, so a weight of minValue + 0.05 gets alpha 127.
        float beyondValue = smoothFalloff(count/2);
        float beyondNextValue = smoothFalloff((count / 2)-1);
        step = beyondNextValue - beyondValue;
        float maxSize = step;
        for (int i = 0; i < values.length; i++) {
            float value = values[i];
            value -= minValue;
            if (value < maxSize)
                thumbs[i].setAlpha((int)((value / maxSize) * 255));
            else
                thumbs[i].setAlpha(255);
        }
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
}
