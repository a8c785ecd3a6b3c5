/*
 * Draws one data series as flat horizontal bars, inheriting the stacking sums from BarRenderer2
 * and swapping the axis roles. The category's valueToPixelX gives the vertical position, the
 * value's valueToPixelY gives the horizontal extent, and getZeroY serves as the baseline column. A
 * bar whose value pixel equals the integer baseline pixel is skipped.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class HorizontalBarRenderer extends BarRenderer2 {
    public HorizontalBarRenderer() {
        super.hidden = true;
    }

    @Override
    public void draw(CanvasPainter painter) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            int zero = (int) this.axis.getZeroY();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = this.series.getValueAt(x);
                    // The top is measured back from the far end of the category slot:
                    // pixelsPerUnit 40, offset 5 and scale 10 put the bar from 25 to 35 pixels
                    // past the category pixel.
                    float len = (this.axis.valueToPixelX(x) + (this.axis.pixelsPerUnit - this.offset)) - this.scale;
                    float left = this.axis.valueToPixelY(y);
                    if (left != zero) {
                        // The baseline edge is zero - 1, and left and right are swapped when the
                        // value pixel lies right of it so the rectangle is normalized.
                        barRect.set((int) left, (int) len, zero - 1, (int) (len + this.scale));
                        if (barRect.left > barRect.right) {
                            int a = barRect.right;
                            barRect.right = barRect.left;
                            barRect.left = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * Stacked bars are half a category tall, starting a quarter of pixelsPerUnit past the category
     * pixel. Each reaches from the baseline to the running total of same-signed values.
     */
    @Override
    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> positions) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            float widthh = this.axis.pixelsPerUnit;
            float margin = widthh / 4.0f;
            int zero = (int) this.axis.getZeroY();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = cumulativeTo(x, positions, this.series);
                    float len = this.axis.valueToPixelX(x) + margin;
                    float left = this.axis.valueToPixelY(y);
                    if (left != zero) {
                        barRect.set((int) left, (int) len, zero - 1, (int) ((len + widthh) - (2.0f * margin)));
                        if (barRect.left > barRect.right) {
                            int a = barRect.right;
                            barRect.right = barRect.left;
                            barRect.left = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * Identical to drawStacked except the length is the signed percentage from percentTo.
     */
    @Override
    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> positions) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            float widthh = this.axis.pixelsPerUnit;
            float margin = widthh / 4.0f;
            int zero = (int) this.axis.getZeroY();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = percentTo(x, positions, this.series);
                    float len = this.axis.valueToPixelX(x) + margin;
                    float left = this.axis.valueToPixelY(y);
                    if (left != zero) {
                        barRect.set((int) left, (int) len, zero - 1, (int) ((len + widthh) - (2.0f * margin)));
                        if (barRect.left > barRect.right) {
                            int a = barRect.right;
                            barRect.right = barRect.left;
                            barRect.left = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * Divides the axis bounds height by 20, so 400 pixels give 20, and 2 when no axis is set.
     */
    @Override
    public float getBarWidth() {
        if (this.axis == null) {
            return 2.0f;
        }
        return this.axis.getBounds().height() / 20.0f;
    }
}
