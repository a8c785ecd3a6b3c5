package com.fenlerel.office.powerpoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan
{
    /**
     * Constructor. Will display the image according to the bounds of the
     * supplied Bitmap.
     *
     * @param b The bitmap to be displayed in place of the styled text.
     */
    public CenteredImageSpan(Bitmap b)
    {
        super(b);
    }

    /**
     * See superclass.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text,
            int start, int end, float x,
            int top, int y, int bottom, Paint paint)
    {
        Drawable b = getDrawable();
        canvas.save();

        // Centres the image vertically in the line box. For example, top 0, bottom 40 and a 20 px
        // image give a translation of 10. The save and restore keep the translation from reaching
        // later drawing.
        float yTranslateValue = (top + bottom - b.getIntrinsicHeight()) / 2.0F;
        canvas.translate(x, yTranslateValue);
        b.draw(canvas);
        canvas.restore();
    }
}
