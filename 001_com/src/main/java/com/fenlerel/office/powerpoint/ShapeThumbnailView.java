/*
 * Renders one shape into an offscreen ARGB_8888 bitmap, once, in the constructor; after that each
 * draw only stretches that bitmap over the view. The bitmap size comes from the RectF returned by
 * shape.asn(). A ShapeRenderer that shares the view's paint draws the shape, and onLayout keeps
 * bounds in local coordinates for onDraw. If no bitmap is created, the view draws nothing.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.util.BitmapUtils2;

public class ShapeThumbnailView extends View
{

    private org.apache.poi.hslf.model.w shape;
    private RectF bounds;
    private Paint paint;
    private Bitmap bitmap;
    private Rect bitmapRect;

    public ShapeThumbnailView(Context ctx, org.apache.poi.hslf.model.w shape, float zoom, int opacity)
    {
        super(ctx);
        this.shape = shape;

        bounds = new RectF();

        // The same paint, with bitmap filtering on, is given to the renderer and later used to
        // draw the bitmap.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);

        RectF shapeBounds = shape.asn();
        // Width and height are truncated to whole pixels, so bounds 10.7 wide request 10.
        BitmapUtils2.ScaledBitmap scaledBitmap = BitmapUtils2.createScaled((int)shapeBounds.width(),(int)shapeBounds.height(),
                1, Bitmap.Config.ARGB_8888);

        bitmap = scaledBitmap._bitmap;

        if (bitmap != null)
        {
            bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            Canvas canvas = new Canvas(bitmap);
            

            // Scales the canvas as the bitmap was scaled (the renderer's scale only tells it the
            // canvas scale), then moves the shape's top-left corner to the bitmap origin. Bounds
            // starting at (120, 80) draw from (0, 0).
            canvas.scale(scaledBitmap._scale, scaledBitmap._scale);
            canvas.translate(-shapeBounds.left, -shapeBounds.top);

            // The renderer gets its opacity, scale, canvas and paint before the shape is handed to
            // it, and that call is bracketed by bnY() and bnZ().
            ShapeRenderer renderer = new ShapeRenderer(PowerPointResources.getInstance());
            renderer.setOpacity(opacity);
            renderer.scale = scaledBitmap._scale;
            renderer.canvas = canvas;
            renderer.paint = paint;

            shape.bnY();
            shape.a(renderer);
            shape.bnZ();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Turns parent coordinates into local ones. A view laid out at (50, 30, 250, 130) gets
        // bounds (0, 0, 200, 100), the rectangle that onDraw fills.
        left = left - getLeft();
        top = top - getTop();
        right = right - getLeft();
        bottom = bottom - getTop();

        bounds.set(left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (bitmap != null)
        {
            // The whole bitmap is scaled into bounds, so a view with a different aspect ratio from
            // the shape stretches it.
            canvas.drawBitmap(bitmap, bitmapRect, bounds, paint);
        }
    }
}
