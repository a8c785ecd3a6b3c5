/*
 * Sets a fixed percent scale for stacked series and draws each series percent stacked.
 * computeScale first merges the X range of the series, then replaces the Y range with a percent
 * range before the layout steps run. When inverted, drawItems gives stacked area renderers two
 * passes, stacked and then percent stacked, walking the series forward or backward by
 * reverseOrder. Values are printed as whole percents.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.at;

/**
 * A percent stacked chart; values are shown as percentages.
 */
public class PercentStackedChart extends StackedChart {

    /**
     * Error display is off, and reverseOrder starts true, so inverted drawing walks from the last
     * series to the first.
     */
    public PercentStackedChart(at workbook, boolean phone) {
        super(workbook, phone);
        canError = false;
        reverseOrder = true;
    }

    /**
     * Find the range of the data series.
     */
    @Override
    public void computeScale() {
        // All range fields are zeroed first, so a null series list leaves an empty scale.
        dataMax = 0;
        dataMin = 0;
        rangeEnd = 0;
        rangeStart = 0;
        if (series == null) {
            return;
        }
        // The first non-null series seeds both the X and Y ranges; later series only widen the X
        // range, because Y is overwritten below.
        boolean started = false;
        int n = series.size();
        for (int i = 0; i < n; i++) {
            Series s = series.get(i);
            if (s != null) {
                if (!started) {
                    rangeStart = s.getMinX();
                    rangeEnd = s.getMaxX();
                    dataMin = s.getMinY();
                    dataMax = s.getMaxY();
                    started = true;
                } else {
                    if (rangeStart > s.getMinX()) {
                        rangeStart = s.getMinX();
                    }
                    if (rangeEnd < s.getMaxX()) {
                        rangeEnd = s.getMaxX();
                    }
                }
            }
        }
        // The Y range becomes the stack percent minimum up to a fixed 100, with ticks every 10.
        // For a minimum of 30, the span of 70 is over 40, so the minimum drops to 0; for a minimum
        // of 70, the span of 30 keeps it at 70.
        dataMin = computeStackPercent();
        dataMax = 100;
        tickInterval = 10;
        if (dataMax - dataMin > 40 && dataMin > 0) {
            dataMin = 0;
        }
        // These layout steps are called only after the percent range and tick interval are set.
        layoutLabels();
        alignMinToTicks();
        computeBarWidth();
        layoutSeriesBars();
    }

    /**
     * Render the series. When inverted, stacked area renderers
     * first draw stacked, then percent stacked, in forward or
     * reverse series order.
     */
    @Override
    protected void drawItems(CanvasPainter g) {

        // A chart that is not inverted uses the parent's drawing.
        if (!inverted) {
            super.drawItems(g);
        } else {
            assert (g != null);
            if (series != null) {
                int n = series.size();
                // Every stacked pass ends before any percent stacked pass begins, so the percent
                // stacked layers are painted last.
                if (!reverseOrder) {
                    for (int i = 0; i < n; i++) {
                        Series s = series.get(i);
                        if (s != null) {
                            Renderer pointRenderer = s.getRenderer();
                            if (pointRenderer instanceof StackedAreaRenderer) { 
                                ((StackedAreaRenderer) pointRenderer).drawStacked(g, series);
                            }
                        }
                    }
                    for (int i = 0; i < n; i++) {
                        Series s = series.get(i);
                        if (s != null) {
                            Renderer pointRenderer = s.getRenderer();
                            if (pointRenderer instanceof StackedAreaRenderer) {
                                ((StackedAreaRenderer) pointRenderer).drawPercentStacked(g, series);
                            }
                        }
                    }
                } else {
                    for (int i = n - 1; i >= 0; i--) {
                        Series s = series.get(i);
                        if (s != null) {
                            Renderer pointRenderer = s.getRenderer();
                            if (pointRenderer instanceof StackedAreaRenderer) {
                                ((StackedAreaRenderer) pointRenderer).drawStacked(g, series);
                            }
                        }
                    }
                    for (int i = n - 1; i >= 0; i--) {
                        Series s = series.get(i);
                        if (s != null) {
                            Renderer pointRenderer = s.getRenderer();
                            if (pointRenderer instanceof StackedAreaRenderer) {
                                ((StackedAreaRenderer) pointRenderer).drawPercentStacked(g, series);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Draw the points of a series as percent stacked.
     *
     * @param pointRenderer Renderer of the series.
     * @param g Canvas to draw on.
     */
    @Override
    protected void drawItem(Renderer pointRenderer, CanvasPainter g) {
        // A series with no renderer draws nothing.
        if (pointRenderer != null) {
            pointRenderer.drawPercentStacked(g, series);
        }
    }

    @Override
    public String formatValue(double value) {
        // The cast truncates toward zero, so 99.7 prints as "99%" and -2.5 prints as "-2%".
        return Integer.toString((int) value) + "%";
    }

    // narrow the spacing when more than one series is drawn
    @Override
    void adjustSpacing(int numSeries) {
        // With two or more series the spacing becomes a third of its value; a single series keeps
        // it unchanged.
        if (numSeries > 1) {
            spacing = spacing / 3;
        }
    }
}
