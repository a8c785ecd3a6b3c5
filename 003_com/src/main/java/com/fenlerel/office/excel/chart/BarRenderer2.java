/*
 * Draws one data series as flat vertical bars, stepping across the axis from its start value to
 * its end value by axis.step and filling one m_color rectangle at each x where the series has a
 * point. The plain mode sizes bars with the renderer's offset and scale. The stacked and
 * percent-stacked modes centre a half-unit-wide bar and take its height from cumulativeTo or
 * percentTo, which read the shared positions list in order. A bar whose value pixel equals the
 * integer baseline pixel is skipped.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class BarRenderer2 extends SeriesRenderer {
    public BarRenderer2() {
        super.hidden = true;
    }

    /**
     * Sums the values at x of the series sharing before's sign, with zero counting as positive, in
     * list order, and returns once before is reached. Example: 4, -1, 6 with before the third
     * gives 10. A null list gives 0, and if before is absent the sum covers the whole list.
     */
    @Override
    protected double cumulativeTo(double x, ArrayList<DataSeries> positions, DataSeries before) {
        double result = 0.0d;
        if (positions != null) {
            int size = positions.size();
            boolean isNegative = before.getValueAt(x) < 0.0d;
            double sum = 0.0d;
            for (int i = 0; i < size; i++) {
                DataSeries s = positions.get(i);
                if (s != null) {
                    double value = s.getValueAt(x);
                    if ((value >= 0.0d && !isNegative) || (value < 0.0d && isNegative)) {
                        sum += value;
                    }
                }
                if (s == before) {
                    return sum;
                }
            }
            result = sum;
        }
        return result;
    }

    @Override
    public void draw(CanvasPainter painter) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            // The baseline is cast to int once, so a bar is skipped only when its float value
            // pixel equals that whole pixel exactly.
            int zero = (int) this.axis.getZeroY();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = this.series.getValueAt(x);
                    float len = this.axis.valueToPixelX(x) + this.offset;
                    float top = this.axis.valueToPixelY(y);
                    if (top != zero) {
                        // The bar is scale pixels wide from the category pixel plus offset, and
                        // its baseline edge sits at zero - 1 whichever side of the baseline it
                        // extends to.
                        barRect.set((int) len, (int) top, (int) (this.scale + len), zero - 1);
                        // Normalizes the rectangle when the value pixel lies below the baseline.
                        if (barRect.top > barRect.bottom) {
                            int a = barRect.bottom;
                            barRect.bottom = barRect.top;
                            barRect.top = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * Stacked bars are half a category wide, starting a quarter of pixelsPerUnit past the category
     * pixel; 40 pixels per unit gives a bar from 10 to 30. The height runs from the baseline to
     * the running total of same-signed values.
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
                    float top = this.axis.valueToPixelY(y);
                    if (top != zero) {
                        barRect.set((int) len, (int) top, (int) ((len + widthh) - (2.0f * margin)), zero - 1);
                        if (barRect.top > barRect.bottom) {
                            int a = barRect.bottom;
                            barRect.bottom = barRect.top;
                            barRect.top = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    // Percentage of the stack total at x, summing same-signed values up to and including the given series.
    @Override
    protected double percentTo(double x, ArrayList<DataSeries> positions, DataSeries before) {
        if (positions == null) {
            return 0.0d;
        }
        int size = positions.size();
        boolean isNegative = before.getValueAt(x) < 0.0d;
        double tmp = 0.0d;
        double sum = 0.0d;
        // passed flips only after before is processed, so before counts toward tmp while every
        // series adds its absolute value to sum, keeping the result within -100 to 100.
        boolean passed = false;
        for (int i = 0; i < size; i++) {
            DataSeries s = positions.get(i);
            if (s != null) {
                double abs;
                double value = s.getValueAt(x);
                if (!passed && ((value >= 0.0d && !isNegative) || (value < 0.0d && isNegative))) {
                    tmp += value;
                }
                if (value < 0.0d) {
                    abs = -value;
                } else {
                    abs = value;
                }
                sum += abs;
            }
            if (s == before) {
                passed = true;
            }
        }
        // If every value at x is zero, the share is 0. Example: 3, -2, 5 with before the third
        // gives 100 * 8 / 10 = 80.
        if (sum == 0.0d) {
            return 0.0d;
        }
        return (100.0d * tmp) / sum;
    }

    /**
     * Same layout as drawStacked, with heights taken as percentages from percentTo.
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
                    float top = this.axis.valueToPixelY(y);
                    if (top != zero) {
                        barRect.set((int) len, (int) top, (int) ((len + widthh) - (2.0f * margin)), zero - 1);
                        if (barRect.top > barRect.bottom) {
                            int a = barRect.bottom;
                            barRect.bottom = barRect.top;
                            barRect.top = a;
                        }
                        painter.fillRect(barRect, this.m_color);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * One twenty-fifth of the axis bounds width, so 500 pixels give 20, and 2 when no axis is set.
     */
    @Override
    public float getBarWidth() {
        if (this.axis == null) {
            return 2.0f;
        }
        return this.axis.getBounds().width() / 25.0f;
    }
}
