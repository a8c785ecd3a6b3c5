/*
 * Stacked value axis on FormattedAxis that sets reversed when built and draws data labels as
 * stacked values. reset collects the widest category range, the lowest minimum and a running
 * stacked maximum over all non-null series. computeMinValue and computeStep then settle the scale
 * ahead of plot and bar layout.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.an;

public class StackedAxis extends FormattedAxis {
    public StackedAxis(an workbook, boolean vertical) {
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
    public void reset() {
        int i, n;
        boolean set = false;

        dataMax = dataMin = 0.0;
        rangeMax = rangeMin = 0.0;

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

                        double negativeTotal = ds.getMaxValue();

                        // Trace: first maximum -5, then 2: dataMax is below zero so 2 replaces it;
                        // a further 3 then adds to give 5.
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

            // Whatever minimum the loop found is overwritten by computeMinValue. The step, plot
            // rectangle, minimum adjustment, visible scale and bar layout follow in that order,
            // after the bounds are set.
            dataMin = computeMinValue();
            computeStep();
            resetPlotRect();
            adjustMinimum();

            computeVisibleScale();
            layoutBars();
        }
    }
}
