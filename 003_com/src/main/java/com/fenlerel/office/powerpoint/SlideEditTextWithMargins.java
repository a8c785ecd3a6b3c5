/*
 * A SlideEditText whose margins are the shape insets plus optional extra margins, so measure and
 * layout reserve the extra space as well.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

class SlideEditTextWithMargins extends SlideEditText {

    private RectF extraMargins;
    
    public SlideEditTextWithMargins(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlideEditTextWithMargins(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideEditTextWithMargins(Context context) {
        super(context);
    }

    public void setExtraMargins(RectF margins)
    {
        // Takes effect at the next measure and layout, since getMargins reads it then.
        this.extraMargins = margins;
    }

    @Override
    protected Rect getMargins() {
        Rect result = super.getMargins();

        if(extraMargins != null)
        {
            // Compound addition truncates each float sum to an int: a base left margin of 10 plus
            // 2.7 gives 12.
            result.left += extraMargins.left;
            result.top += extraMargins.top;
            result.right += extraMargins.right;
            result.bottom += extraMargins.bottom;
        }
        
        return result;
    }

}
