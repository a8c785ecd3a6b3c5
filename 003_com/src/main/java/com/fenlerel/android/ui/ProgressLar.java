/*
 * A ProgressBar that takes long maximum and progress values by shifting them right until the
 * maximum fits an int, while keeping the exact long progress for reading back.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressLar extends ProgressBar
{
    public ProgressLar(Context context)
    {
        super(context);
    }

    public ProgressLar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressLar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setLongMax(long max)
    {
        // For max = 2^32, max >>> 31 = 2, so shift = 32 - 30 = 2 and the int max is 2^30. Any max
        // below 2^31 gives shift 0.
        shift = 32 - Integer.numberOfLeadingZeros((int) (max >>> 31));
        this.max = max;
        super.setMax((int) (max >>> shift));
    }

    /**
     * Call setLongMax first, since this reuses its shift.
     */
    public void setLongProgress(long progress)
    {
        this.progress = progress;
        super.setProgress((int) (progress >>> shift));
    }

    public long getLongProgress()
    {
        return progress;
    }

    int shift;
    private long max;
    private long progress;
}
