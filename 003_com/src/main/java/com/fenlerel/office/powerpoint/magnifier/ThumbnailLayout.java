/*
 * Computes the geometry of a magnifier row of thumbnails. A falloff curve turns each thumbnail's
 * distance from a fractional scroll position into a scale, and that scale sets slot width, bottom
 * padding and alpha. The same scales also set the row's horizontal shift under a seek bar.
 * ThumbnailsViewer builds one per init and calls setPadding before computeScrollX on each update,
 * because slot widths include that padding.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.widget.SeekBar;

public class ThumbnailLayout
{
    private int viewWidth;
    private int viewHeight;
    private float maxScale;
    private float minScale;
    private int count;
    private float fadeStep;

    private int padding;

    public ThumbnailLayout(int viewWidth, int viewHeight, float maxScale, float minScale, int count)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.maxScale = maxScale;
        this.minScale = minScale;
        this.count = count;
        this.fadeStep = ((this.maxScale - this.minScale) / (this.count / 2));
    }

    private float scaledFalloff(float weight)
    {
        return falloff(weight);
    }

    /**
     * Piecewise linear in the absolute distance. It falls from 1 at 0 to 0.5 at 1, then more
     * gently to 0 at 6, so 2 gives 0.4. The two pieces meet at 0.5.
     */
    public float falloff(float weight)
    {
        float x = Math.abs(weight);
        if (x <= 1.0f)
        {
            return x * -0.5f + 1.0f;
        }
        else
        {
            return (x * -0.1f + 0.6f);
        }
    }

    private int scaledWidth(float factor)
    {
        return (int)(this.viewWidth * factor);
    }

    private int slotWidth(float factor)
    {
        return scaledWidth(factor) + this.padding * 2;
    }

    /**
     * Finds the distance from the focus slot's left edge to the point under the seek thumb. It is
     * half the focus slot at factor 0 and the whole slot at 0.5. Past 0.5 it moves into the next
     * slot, less the overlap margin; with no next slot, right stays 0.
     */
    private int computeSlideOffset(float[] scales, int focus, float factor, int overlap)
    {
        int left = slotWidth(scales[focus]);
        int right = 0;
        if (focus + 1 < scales.length)
        {
            right = slotWidth(scales[focus + 1]);
        }

        if (factor <= 0.5)
        {
            return (int)(left * (factor + 0.5));
        }
        else
        {
            return (int)((factor - 0.5) * right) + left - computeMargin(factor, overlap);
        }
    }

    /**
     * The range is inclusive, so it returns 0 when left exceeds right, as for focus 0.
     */
    private int sumSlotWidths(float[] scales, int left, int right)
    {
        int result = 0;
        for (int i = left; i <= right; i++)
        {
            result += slotWidth(scales[i]);
        }
        return result;
    }

    public int getViewWidth()
    {
        return this.viewWidth;
    }

    public int getViewHeight()
    {
        return this.viewHeight;
    }

    /**
     * The distance is focus - thatIndex + currentIndex, so with currentIndex 0.3 and focus 4,
     * slide 4 gets 0.85 and slide 5 gets 0.65. Weights below minScale become 0, and
     * ThumbnailsViewer ends its walk there.
     */
    public float weightFor(float currentIndex, int thatIndex, int focus)
    {
        float result = scaledFalloff(focus - thatIndex + currentIndex);
        return result < minScale ? 0.0f : result;
    }

    public int computeScrollX(SeekBar seekBar, int progress, float[] scales, int focus, float factor, int overlap)
    {
        // This is the thumb position along the track, which excludes the seek bar's side padding:
        // max 100, progress 50 and a 480 px track give 240.
        int x = (int)(progress / (float)seekBar.getMax() * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()));
        int left = sumSlotWidths(scales, 0, focus - 1);
        int sliding = computeSlideOffset(scales, focus, factor, overlap);

        int focusWidth = slotWidth(this.maxScale);

        // keep the focused thumbnail fully inside the seek bar
        int xx = x  + seekBar.getPaddingLeft();
        if (xx < focusWidth / 2)
        {
            xx = focusWidth/2;
        }
        else if (xx >= seekBar.getWidth() - focusWidth / 2)
        {
            xx = seekBar.getWidth() - focusWidth / 2;
        }

        // Places the point from computeSlideOffset under the thumb. Adding focus * overlap makes
        // up for the -overlap right margin ThumbnailsViewer gives each view left of the focus.
        return xx - left - sliding + focus * overlap;
    }

    public void applyScales(ThumbnailView[] items, float[] scales)
    {
        final int scaleStep = 40;
        float step = this.maxScale - this.minScale;
        for (int i = 0; i < scales.length; i++)
        {
            // Maps scale linearly onto 0..40 px of bottom padding, so minScale gives 0 and
            // maxScale gives 40.
            int padding = (int)(((scales[i] - this.minScale) / step) * scaleStep);
            items[i].setBottomPadding(padding);
        }
    }

    public void applyAlphas(ThumbnailView[] items, float[] scales)
    {
        float s1 = scaledFalloff(this.count / 2);
        // The fade band is the falloff drop between distances count/2 - 1 and count/2, using
        // integer division; for count 6 it is 0.4 - 0.3 = 0.1.
        fadeStep = scaledFalloff(this.count / 2 - 1) - s1;

        final float maxValue = fadeStep;
        for (int i = 0; i < scales.length; i++)
        {
            float val =scales[i] - this.minScale;

            // Scales inside the band above minScale fade linearly, so minScale + 0.05 with a 0.1
            // band gives alpha 127.
            if (val < maxValue)
            {
                items[i].setAlpha((int)(255 * (val / maxValue)));
            }
            else
            {
                items[i].setAlpha(255);
            }
        }
    }

    /**
     * The overlap is full at factor 0, none at 0.5 and full again at 1, so 0.25 with overlap 30
     * gives 15.
     */
    public int computeMargin(float factor, int overlap)
    {
        if (factor <= 0.5)
        {
            return (int)(overlap * (1.0 - factor * 2.0f));
        }
        else
        {
            return (int)((factor - 0.5) * 2.0 * overlap);
        }
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
    }
}
