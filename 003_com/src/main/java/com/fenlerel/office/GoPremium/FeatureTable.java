/*
 * Draws the feature comparison straight onto a canvas. The constructor resolves every row's name
 * string once and fixes text size and row height from the screen density. layout stores the origin
 * and width, measure reports the rectangle the rows fill, and draw paints them. Call layout before
 * measure or draw, since both read the stored left, top and width.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The premium feature comparison: one row a feature, its name and a mark in each of the three
 * columns (free, premium, premium with add-ons) telling whether the edition has it.
 */
public class FeatureTable {
    public static class FeatureRow {
        final int nameId;
        final boolean[] columns;
        /**
         * A new feature; its name is drawn highlighted.
         */
        final boolean highlighted;

        public FeatureRow(int nameId, boolean free, boolean premium, boolean addons) {
            this(nameId, free, premium, addons, false);
        }

        public FeatureRow(int nameId, boolean free, boolean premium, boolean addons, boolean highlighted) {
            this.nameId = nameId;
            // Index 0, 1, 2 is free, premium, add-ons, the order in which draw walks the columns
            // left to right.
            this.columns = new boolean[] { free, premium, addons };
            this.highlighted = highlighted;
        }
    }

    private FeatureRow[] rows;
    private String[] names;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;
    private float rowHeight;
    private int left, top, width;

    public FeatureTable(Context context, FeatureRow[] rows) {
        this.rows = rows;
        names = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = context.getString(rows[i].nameId);
        }
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        // At density 2 this gives 28 px text in 64 px rows.
        rowHeight = 32 * density;
    }

    public void layout(int x, int y, int width) {
        this.left = x;
        this.top = y;
        this.width = width;
    }

    public void measure(Rect out) {
        // The total height is rounded up, so a fractional sum still fits. For example, at density
        // 1.3 three rows are 3 × 41.6 = 124.8, giving 125.
        out.set(left, top, left + width, top + (int) Math.ceil(rows.length * rowHeight));
    }

    public void draw(Canvas canvas) {
        // the name takes the first half, each column a sixth
        float columnWidth = width / 6f;
        float y = top;
        for (int i = 0; i < rows.length; i++) {
            paint.setStyle(Paint.Style.FILL);
            // Even and odd rows alternate shades so the rows stay apart without lines.
            paint.setColor(i % 2 == 0 ? 0xFF303030 : 0xFF282828);
            canvas.drawRect(left, y, left + width, y + rowHeight, paint);

            paint.setColor(rows[i].highlighted ? 0xFFF9A500 : 0xFFFFFFFF);
            // ascent is negative, so subtracting it and descent, then halving, centres the glyphs
            // vertically in the row.
            float baseline = y + (rowHeight - paint.descent() - paint.ascent()) / 2;
            canvas.drawText(names[i], left + 4 * density, baseline, paint);

            // The style is switched back to FILL at the top of each row, because the marks leave
            // the paint in STROKE.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            for (int c = 0; c < 3; c++) {
                // With width 600, columnWidth is 100 and the mark centres fall at left + 350, 450
                // and 550.
                float cx = left + width / 2f + (c + 0.5f) * columnWidth;
                float cy = y + rowHeight / 2;
                float s = rowHeight / 6;
                // A true cell gets a green check, a false one a grey dash.
                if (rows[i].columns[c]) {
                    paint.setColor(0xFF7CC242);
                    canvas.drawLine(cx - s, cy, cx - s / 3, cy + s * 2 / 3, paint);
                    canvas.drawLine(cx - s / 3, cy + s * 2 / 3, cx + s, cy - s * 2 / 3, paint);
                } else {
                    paint.setColor(0xFF808080);
                    canvas.drawLine(cx - s / 2, cy, cx + s / 2, cy, paint);
                }
            }
            y += rowHeight;
        }
    }
}
