/*
 * Draws one data series as horizontal bars with a faux 3D look. It reuses Bar3DRenderer's
 * cumulativeTo, percentTo and isExtremeAt but swaps the roles of the axis mappings: valueToPixelX
 * of the category gives the bar's vertical position, valueToPixelY of the value gives its
 * horizontal extent, and getZeroY marks the baseline column. Each bar is a front rectangle in
 * m_color with a darker top parallelogram and a darker right-hand parallelogram. The depth split
 * into depthi and dx, the x loop and the reuse of one Rect and one path per call follow the
 * vertical renderer.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class HorizontalBar3DRenderer extends Bar3DRenderer {
    public HorizontalBar3DRenderer() {
        super.hidden = true;
    }

    /**
     * barRect and path are reused across the loop, so each bar overwrites the previous geometry
     * before drawing.
     */
    @Override
    public void draw(CanvasPainter painter) {
        if (this.series != null && this.axis != null) {
            double x = this.axis.getStartValue();
            double endValue = this.axis.getEndValue();
            double delta = this.axis.step;
            Rect barRect = new Rect();
            float depth = this.axis.getZeroOffset();
            int depthi = (int) (depth / 3.0f);
            float dx = depth - depthi;
            int m_colorO = this.m_color & -1;
            CanvasPainter.PathSink path = painter.createPathBuilder();
            while (x <= endValue) {
                if (this.series.hasPointAt(x)) {
                    double y = this.series.getValueAt(x);
                    // The bar is placed back from the far end of the category slot. Its top is the
                    // category pixel plus pixelsPerUnit minus offset minus scale, plus depthi.
                    // Example: pixelsPerUnit 40, offset 5, scale 10 and depthi 3 give a bar from
                    // 28 to 38 pixels past the category pixel.
                    float len = this.axis.valueToPixelX(x) + (this.axis.pixelsPerUnit - this.offset) + depthi - this.scale;
                    // The value pixel and the baseline both move left by depthi while len moves
                    // the bar down by depthi, and the faces then reach up and right by dx.
                    int left = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set(left, (int) len, ((int) this.axis.getZeroY()) - depthi, (int) (len + this.scale));
                    // Swaps left and right when the value pixel lies right of the baseline, so the
                    // rectangle is normalized before the faces are built from its edges.
                    if (barRect.left > barRect.right) {
                        int a = barRect.right;
                        barRect.right = barRect.left;
                        barRect.left = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                    path.reset();
                    path.moveTo(barRect.left, barRect.top);
                    path.lineTo(barRect.left + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right, barRect.top);
                    path.lineTo(barRect.left, barRect.top);
                    painter.fillPath(path, darken92);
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

    /**
     * Stacked segments are half a category tall, starting a quarter of pixelsPerUnit plus depthi
     * past the category pixel. Each reaches from the baseline to the running total from
     * cumulativeTo.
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
                    int left = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set(left, (int) len, ((int) this.axis.getZeroY()) - depthi, (int) (len + (widthh - (2.0f * margin))));
                    if (barRect.left > barRect.right) {
                        int a = barRect.right;
                        barRect.right = barRect.left;
                        barRect.left = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    // Here every segment gets its top face, and the right-hand face is the one
                    // gated by isExtremeAt. That is the reverse of the vertical renderer, so only
                    // the series isExtremeAt picks, the last non-negative one in the list at x,
                    // shows it.
                    int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                    path.reset();
                    path.moveTo(barRect.left, barRect.top);
                    path.lineTo(barRect.left + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right, barRect.top);
                    path.lineTo(barRect.left, barRect.top);
                    painter.fillPath(path, darken92);
                    if (isExtremeAt(x, positions, this.series)) {
                        int darken82 = this.axis.darkenColor82(this.m_color) & -1;
                        path.reset();
                        path.moveTo(barRect.right, barRect.top);
                        path.lineTo(barRect.right + dx, barRect.top - dx);
                        path.lineTo(barRect.right + dx, barRect.bottom - dx);
                        path.lineTo(barRect.right, barRect.bottom);
                        path.lineTo(barRect.right, barRect.top);
                        painter.fillPath(path, darken82);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * Same geometry as drawStacked, but the length comes from percentTo, so the value lies between
     * -100 and 100.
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
                    int left = (int) (this.axis.valueToPixelY(y) - depthi);
                    barRect.set(left, (int) len, ((int) this.axis.getZeroY()) - depthi, (int) ((len + widthh) - (2.0f * margin)));
                    if (barRect.left > barRect.right) {
                        int a = barRect.right;
                        barRect.right = barRect.left;
                        barRect.left = a;
                    }
                    painter.fillRect(barRect, this.m_color & -1);
                    int darken92 = this.axis.darkenColor92(this.m_color) & -1;
                    path.reset();
                    path.moveTo(barRect.left, barRect.top);
                    path.lineTo(barRect.left + dx, barRect.top - dx);
                    path.lineTo(barRect.right + dx, barRect.top - dx);
                    path.lineTo(barRect.right, barRect.top);
                    path.lineTo(barRect.left, barRect.top);
                    painter.fillPath(path, darken92);
                    if (isExtremeAt(x, positions, this.series)) {
                        int darken82 = this.axis.darkenColor82(this.m_color) & -1;
                        path.reset();
                        path.moveTo(barRect.right, barRect.top);
                        path.lineTo(barRect.right + dx, barRect.top - dx);
                        path.lineTo(barRect.right + dx, barRect.bottom - dx);
                        path.lineTo(barRect.right, barRect.bottom);
                        path.lineTo(barRect.right, barRect.top);
                        painter.fillPath(path, darken82);
                    }
                }
                x += delta;
            }
        }
    }

    /**
     * The horizontal layout divides the plot rectangle's height, so 300 pixels give 15, with 2 as
     * the fallback when no axis is set.
     */
    @Override
    public float getBarWidth() {
        if (this.axis == null) {
            return 2.0f;
        }
        return this.axis.plotRect.height() / 20.0f;
    }
}
