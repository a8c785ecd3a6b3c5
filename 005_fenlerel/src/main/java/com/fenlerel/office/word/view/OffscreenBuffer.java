/*
 * Keeps one reusable ARGB bitmap and its canvas, sized to a rectangle and cleared by filling it
 * with a solid colour, white by default. resize reallocates only when the dimensions change. free,
 * an empty size and a failed allocation all leave both canvas and bitmap null, so callers have to
 * check getCanvas before drawing.
 */
package com.fenlerel.office.word.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenlerel.office.word.view.Base.BoxRect;

public class OffscreenBuffer
{
    private Canvas canvas = null;
    private Bitmap bitmap = null;
    private Paint paint = new Paint();
    private int color;

    public OffscreenBuffer ()
    {
        paint.setFlags(0);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        color = Color.WHITE;
        paint.setColor(color);
    }

    public void free ()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
    }

    public void resize (BoxRect size)
    {
        if (bitmap != null)
        {
            // The same dimensions keep the existing bitmap and its contents.
            if (size.width() == bitmap.getWidth() &&
                size.height() == bitmap.getHeight())
                return;

            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;

        // A zero or negative width or height leaves no buffer at all.
        if (size.width() <= 0 || size.height() <= 0)
            return;

        try
        {
            bitmap = Bitmap.createBitmap (size.width(), size.height(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas (bitmap);
        }
        catch (Throwable e)
        {
            // Because Throwable is caught, any allocation failure, out-of-memory errors included,
            // leaves the buffer empty.
            bitmap = null;
            canvas = null;
        }
    }

    public Canvas getCanvas ()
    {
        return canvas;
    }

    public void clear ()
    {
        if (canvas == null || bitmap == null)
            return;
        // fill only when the color is not fully transparent
        if ((color & ~0x00ffffff) != 0)
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
    }

    public Bitmap getBitmap ()
    {
        return bitmap;
    }

    /**
     * Takes effect on the next clear.
     */
    public void setColor (int color)
    {
        this.color = color;
        paint.setColor(color);
    }
}
