/*
 * A LinearLayout that calls its one registered SizeListener after each size change, once the base
 * class has handled it. CreateAccountDialog uses it to rescale the title text whenever the strip's
 * height changes.
 */
package com.fenlerel.office.onlineDocs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NewAccountDlgTitle extends LinearLayout
{
    private SizeListener sizeListener = null;

    public NewAccountDlgTitle(Context context)
    {
        super(context);
    }

    public NewAccountDlgTitle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSizeListener(SizeListener sizeListener)
    {
        // A new listener replaces the old one, and null turns notification off.
        this.sizeListener = sizeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null)
            sizeListener.onTitleSizeChanged();
    }

    public interface SizeListener {
        void onTitleSizeChanged();
    }
}
