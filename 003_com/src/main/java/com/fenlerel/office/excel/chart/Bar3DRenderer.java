/*
 * Draws one data series as vertical bars with a faux 3D look, stepping the axis from its start
 * value to its end value by axis.step and painting a bar at each x where the series has a point.
 * Each bar is a front rectangle in m_color, with a top parallelogram and a right-hand
 * parallelogram in two darker shades from the axis, all shifted by the axis zero offset to suggest
 * depth. The plain mode positions and sizes bars with the renderer's offset and scale. The stacked
 * modes centre a half-unit-wide bar and take its height from cumulativeTo or percentTo, which both
 * scan the shared positions list in order, and isExtremeAt decides which segment gets the top
 * face.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class Bar3DRenderer extends SeriesRenderer {
    public Bar3DRenderer() {
        super.hidden = true;
    }

    /**
     * Sums the values at x of the series whose sign matches before's value, in list order, and
     * returns as soon as before has been added; zero counts as positive. Example: values 3, -2, 5
     * give -2 with before the second and 8 with before the third. A null list gives 0, a list
     * without before gives the total of all matching values, and before must be non-null because
     * its value is read first.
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
                // Null entries add nothing but are still compared with before below.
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

    /**
     * barRect and path are created once per call and reused for every bar, so nothing is allocated
     * inside the loop.
     */
    @Override
    public void draw(CanvasPainter painter) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            float depth = this.axis.getZeroOffset();
            // The depth is split: the front face moves right and up by a truncated third of it,
            // and the side faces reach out the remaining dx. Example: depth 10 gives depthi 3 and
            // dx 7, so the faces end 10 pixels from the unshifted bar.
            int depthi = (int) (depth / 3.0f);
            float dx = depth - depthi;
            int m_colorO = this.m_color & -1;
            CanvasPainter.PathSink path = painter.createPathBuilder();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = this.series.getValueAt(x);
                    float len = this.axis.valueToPixelX(x) + this.offset + depthi;
                    int top = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set((int) len, top, (int) (this.scale + len), ((int) this.axis.getZeroY()) - depthi);
                    // When the value's pixel lies below the baseline pixel, top and bottom are
                    // swapped so the faces below are anchored on the rectangle's upper edge.
                    if (barRect.top > barRect.bottom) {
                        int a = barRect.bottom;
                        barRect.bottom = barRect.top;
                        barRect.top = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                    path.reset();
                    // Top face: the front top edge slanted up and right by dx, closed back to its
                    // start.
                    path.moveTo(barRect.left, barRect.top);
                    path.lineTo(barRect.left + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right, barRect.top);
                    path.lineTo(barRect.left, barRect.top);
                    painter.fillPath(path, darken92);
                    int darken82 = this.axis.darkenColor82(this.m_color) & -1;
                    path.reset();
                    // Right face: the front right edge shifted up and right by dx.
                    path.moveTo(barRect.right, barRect.top);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.bottom - dx);
                    path.lineTo(barRect.right, barRect.bottom);
                    path.lineTo(barRect.right, barRect.top);
                    painter.fillPath(path, darken82);
                }
                x += delta;
            }
        }
    }

    /**
     * Each segment is half a category wide: with pixelsPerUnit 40 the margin is 10, so the bar
     * runs from 10 to 30 pixels past the category pixel, plus depthi. Its height runs from the
     * baseline to the running total from cumulativeTo, not from the previous series' total.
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
            float depth = this.axis.getZeroOffset();
            int depthi = (int) (depth / 3.0f);
            float dx = depth - depthi;
            int m_colorO = this.m_color & -1;
            CanvasPainter.PathSink path = painter.createPathBuilder();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = cumulativeTo(x, positions, this.series);
                    float len = this.axis.valueToPixelX(x) + margin + depthi;
                    int top = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set((int) len, top, (int) ((len + widthh) - (2.0f * margin)), ((int) this.axis.getZeroY()) - depthi);
                    if (barRect.top > barRect.bottom) {
                        int a = barRect.bottom;
                        barRect.bottom = barRect.top;
                        barRect.top = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    // Only the series that isExtremeAt picks gets a top face, while every segment
                    // gets its right face.
                    if (isExtremeAt(x, positions, this.series)) {
                        int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                        path.reset();
                        path.moveTo(barRect.left, barRect.top);
                        path.lineTo(barRect.left + dx, barRect.top - dx);
                        path.lineTo(barRect.right + dx, barRect.top - dx);
                        path.lineTo(barRect.right, barRect.top);
                        path.lineTo(barRect.left, barRect.top);
                        painter.fillPath(path, darken92);
                    }
                    int darken82 = this.axis.darkenColor82(this.m_color) & -1;
                    path.reset();
                    path.moveTo(barRect.right, barRect.top);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.bottom - dx);
                    path.lineTo(barRect.right, barRect.bottom);
                    path.lineTo(barRect.right, barRect.top);
                    painter.fillPath(path, darken82);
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
        // passed turns true only after before has been handled, so before's own value still counts
        // in tmp.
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
                // Every series, before or after before, adds its absolute value to sum, so the
                // result stays between -100 and 100. Example: 4 and -6 with before the second
                // gives 100 * -6 / 10 = -60.
                sum += abs;
            }
            if (s == before) {
                passed = true;
            }
        }
        // If every value at x is zero, the share is 0.
        if (sum == 0.0d) {
            return 0.0d;
        }
        return (100.0d * tmp) / sum;
    }

    /**
     * Same layout as drawStacked, but the height is a signed percentage of the stack total from
     * percentTo.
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
            float depth = this.axis.getZeroOffset();
            int depthi = (int) (depth / 3.0f);
            float dx = depth - depthi;
            int m_colorO = this.m_color & -1;
            CanvasPainter.PathSink path = painter.createPathBuilder();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = percentTo(x, positions, this.series);
                    float len = this.axis.valueToPixelX(x) + margin + depthi;
                    int top = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set((int) len, top, (int) ((len + widthh) - (2.0f * margin)), ((int) this.axis.getZeroY()) - depthi);
                    if (barRect.top > barRect.bottom) {
                        int a = barRect.bottom;
                        barRect.bottom = barRect.top;
                        barRect.top = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    if (isExtremeAt(x, positions, this.series)) {
                        int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                        path.reset();
                        path.moveTo(barRect.left, barRect.top);
                        path.lineTo(barRect.left + dx, barRect.top - dx);
                        path.lineTo(barRect.right + dx, barRect.top - dx);
                        path.lineTo(barRect.right, barRect.top);
                        path.lineTo(barRect.left, barRect.top);
                        painter.fillPath(path, darken92);
                    }
                    int darken82 = this.axis.darkenColor82(this.m_color) & -1;
                    path.reset();
                    path.moveTo(barRect.right, barRect.top);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.bottom - dx);
                    path.lineTo(barRect.right, barRect.bottom);
                    path.lineTo(barRect.right, barRect.top);
                    painter.fillPath(path, darken82);
                }
                x += delta;
            }
        }
    }

    // True if the given series is the last one in the list with a non-negative value at x.
    @Override
    protected boolean isExtremeAt(double x, ArrayList<DataSeries> all, DataSeries criteria) {
        if (all == null) {
            return false;
        }
        int size = all.size();
        DataSeries max = null;
        if (!criteria.hasPointAt(x)) {
            return false;
        }
        double v = criteria.getValueAt(x);
        for (int i = 0; i < size; i++) {
            DataSeries s = all.get(i);
            if (s != null && s.hasPointAt(x)) {
                double n = s.getValueAt(x);
                // max moves only while criteria's own value is non-negative, so a negative
                // criteria leaves max null and the result false. Series without a point at x are
                // skipped. Example: values 2, 5, -1 with criteria the second ends with max on the
                // second, so the result is true.
                if (v >= 0.0d && n >= 0.0d) {
                    max = s;
                }
            }
        }
        return max == criteria;
    }

    /**
     * One twentieth of the plot rectangle width, so 400 pixels give 20, with 2 as the fallback
     * when no axis is set.
     */
    @Override
    public float getBarWidth() {
        if (this.axis == null) {
            return 2.0f;
        }
        return this.axis.plotRect.width() / 20.0f;
    }
}
