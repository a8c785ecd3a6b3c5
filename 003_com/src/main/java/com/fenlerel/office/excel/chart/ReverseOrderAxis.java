/*
 * Value axis for stacked bar series that sets reversed in its constructor, so series are visited
 * from last to first. When hidden, drawSeries paints bar series itself in two passes instead of
 * deferring to FormattedLabelAxis. reset stacks positive series maxima into dataMax before
 * computeMinValue and computeStep set the lower bound and step. The plot rectangle, visible scale
 * and bar layout are then rebuilt in that order.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.an;

public class ReverseOrderAxis extends FormattedLabelAxis {
    public ReverseOrderAxis(an workbook, boolean vertical) {
        super(workbook, vertical);
        reversed = true;
    }

    @Override
    protected void drawDataLabel(SeriesRenderer renderer, CanvasPainter canvas) {
        if (renderer != null) {
            renderer.drawStacked(canvas, series);
        }
    }

    @Override
    void scaleForSeries(int seriesCount) {
        // Only more than one series shrinks tickSize, and each call divides it by three again, so
        // two calls leave a ninth.
        if (seriesCount > 1) {
            tickSize /= 3;
        }
    }

    @Override
    protected void drawSeries(CanvasPainter canvas) {
        if (!hidden) {
            super.drawSeries(canvas);
        } else {
            assert (canvas != null);

            if (series != null) {
                int i, n = series.size();
                DataSeries ds;

                // Every drawExtremeStacked call finishes before any drawStacked call, so
                // first-pass output is painted first. Series whose owner is not a BarRenderer are
                // skipped in both passes. The whole series list goes to each owner, so an owner of
                // three series is called three times per pass.
                if (reversed == false) {
                    // pass 1
                    for (i = 0; i < n; i++) {
                        ds = series.get(i);
                        if (ds != null) {
                            SeriesRenderer renderer = ds.getOwner();
                            if (renderer instanceof BarRenderer) {
                                ((BarRenderer) renderer).drawExtremeStacked(canvas, series);
                            }
                        }
                    }

                    // pass 2
                    for (i = 0; i < n; i++) {
                        ds = series.get(i);
                        if (ds != null) {
                            SeriesRenderer renderer = ds.getOwner();
                            if (renderer instanceof BarRenderer) {
                                ((BarRenderer) renderer).drawStacked(canvas, series);
                            }
                        }
                    }
                } else {
                    // pass 1
                    for (i = n - 1; i >= 0; i--) {
                        ds = series.get(i);
                        if (ds != null) {
                            SeriesRenderer renderer = ds.getOwner();
                            if (renderer instanceof BarRenderer) {
                                ((BarRenderer) renderer).drawExtremeStacked(canvas, series);
                            }
                        }
                    }

                    // pass 2
                    for (i = n - 1; i >= 0; i--) {
                        ds = series.get(i);
                        if (ds != null) {
                            SeriesRenderer renderer = ds.getOwner();
                            if (renderer instanceof BarRenderer) {
                                ((BarRenderer) renderer).drawStacked(canvas, series);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        int i, n;
        boolean set = false;

        dataMax = dataMin = 0.0;
        rangeMax = rangeMin = 0.0;

        // With a null series list only the zeroed bounds remain and no layout is redone.
        if (series != null) {
            n = series.size();
            for (i = 0; i < n; i++) {
                DataSeries ds = series.get(i);

                if (ds != null) {
                    if (!set) {
                        rangeMin = ds.getStart();
                        rangeMax = ds.getEnd();
                        dataMin = ds.getMinValue();
                        dataMax = ds.getMaxValue();
                        set = true;
                    } else {
                        if (rangeMin > ds.getStart()) {
                            rangeMin = ds.getStart();
                        }
                        if (rangeMax < ds.getEnd()) {
                            rangeMax = ds.getEnd();
                        }
                        if (dataMin > ds.getMinValue()) {
                            dataMin = ds.getMinValue();
                        }
 
                        // Trace: maxima 10 then 5 give 15, while a later -2 is not added. With a
                        // first maximum of -4, a later -1 or 6 replaces it since either is higher,
                        // and a further 3 is then added to 6 for 9.
                        double negativeTotal = ds.getMaxValue();
                        if (dataMax < 0) {
                            if (dataMax < negativeTotal) {
                                dataMax = negativeTotal;
                            }
                        } else {
                            if (negativeTotal > 0) {
                                dataMax += ds.getMaxValue();
                            }
                        }
                    }
                }
            }

            // dataMin is overwritten with computeMinValue's result; computeStep runs only after
            // both bounds are set.
            dataMin = computeMinValue();
            computeStep();

            resetPlotRect();
            adjustMinimum();

            computeVisibleScale();
            layoutBars();
        }
    }
}
