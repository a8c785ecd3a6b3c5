package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rows of the premium add-ons table: the add-on's name and, on the right, its state. The view
 * lays the rows out, hands on the touches and draws them through this model.
 */
public class AddonTableModel {
    /**
     * One add-on. State 0: not there; 2: installed. While its animation runs the row shows that
     * the add-on is being fetched.
     */
    public static class AddonItem {
        public int state = 0;
        final int titleId;
        String title;
        RectF bounds = new RectF();
        long animationStart = 0;

        public AddonItem(int titleId) {
            this.titleId = titleId;
        }

        public void startAnimation() {
            animationStart = System.currentTimeMillis();
        }

        /**
         * The animation ends when the add-on is installed, or after ANIMATION_TIME.
         */
        boolean isAnimating() {
            return animationStart != 0 && state != 2
                    && System.currentTimeMillis() - animationStart < ANIMATION_TIME;
        }
    }

    private static final long ANIMATION_TIME = 60000;

    public AddonItem[] items;
    public int pressedIndex = -1;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;
    private float rowHeight;
    private Rect bounds = new Rect();

    public AddonTableModel(Context context, AddonItem[] items) {
        this.items = items;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * density);
        rowHeight = 48 * density;
        for (AddonItem item : items) {
            item.title = context.getString(item.titleId);
        }
    }

    public void layout(int x, int y, int width) {
        float top = y;
        for (AddonItem item : items) {
            item.bounds.set(x, top, x + width, top + rowHeight);
            top += rowHeight;
        }
        bounds.set(x, y, x + width, (int) Math.ceil(top));
    }

    public void getBounds(Rect out) {
        out.set(bounds);
    }

    private int indexAt(float x, float y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].bounds.contains(x, y))
                return i;
        }
        return -1;
    }

    /**
     * Returns true when the pressed row changed.
     */
    public boolean updatePress(float x, float y) {
        int index = indexAt(x, y);
        if (index == pressedIndex)
            return false;
        pressedIndex = index;
        return true;
    }

    /**
     * Returns true when a row was pressed.
     */
    public boolean releasePress() {
        boolean wasPressed = pressedIndex != -1;
        pressedIndex = -1;
        return wasPressed;
    }

    public boolean isAnimating() {
        for (AddonItem item : items) {
            if (item.isAnimating())
                return true;
        }
        return false;
    }

    public void draw(Canvas canvas) {
        for (int i = 0; i < items.length; i++) {
            AddonItem item = items[i];
            RectF r = item.bounds;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == pressedIndex ? 0xFF505050 : 0xFF303030);
            canvas.drawRect(r.left, r.top + density, r.right, r.bottom - density, paint);

            paint.setColor(0xFFFFFFFF);
            float baseline = r.centerY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(item.title, r.left + 8 * density, baseline, paint);

            // the state mark on the right
            float size = rowHeight / 3;
            float cx = r.right - rowHeight / 2;
            float cy = r.centerY();
            paint.setStrokeWidth(3 * density);
            paint.setStyle(Paint.Style.STROKE);
            if (item.state == 2) {
                paint.setColor(0xFF7CC242);
                canvas.drawLine(cx - size / 2, cy, cx - size / 6, cy + size / 3, paint);
                canvas.drawLine(cx - size / 6, cy + size / 3, cx + size / 2, cy - size / 3, paint);
            } else if (item.isAnimating()) {
                // a turning arc, one turn a second
                float angle = ((System.currentTimeMillis() - item.animationStart) % 1000) * 0.36f;
                paint.setColor(0xFFF9A500);
                canvas.drawArc(new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2),
                        angle, 270, false, paint);
            } else {
                paint.setColor(0xFFF9A500);
                canvas.drawLine(cx - size / 4, cy - size / 2, cx + size / 4, cy, paint);
                canvas.drawLine(cx + size / 4, cy, cx - size / 4, cy + size / 2, paint);
            }
        }
    }
}
