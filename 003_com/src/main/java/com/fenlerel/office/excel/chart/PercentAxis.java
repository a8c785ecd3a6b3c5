/*
 * Percent scale axis built on FormattedDataAxis: labels are whole percents and data labels are
 * drawn as stacked percents. reset fixes the value scale to end at 100 with a step of 20, while
 * taking the category range from the series.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.an;

public class PercentAxis extends FormattedDataAxis {
    public PercentAxis(an workbook, boolean vertical) {
        super(workbook, vertical);
        this.includeZero = false;
        this.reversed = true;
    }

    @Override
    protected void drawDataLabel(SeriesRenderer renderer, CanvasPainter canvas) {
        if (renderer != null) {
            renderer.drawStackedPercent(canvas, series);
        }
    }

    @Override
    public String formatValue(double value) {
        // The cast drops the fraction toward zero, so 45.7 gives "45%" and -3.9 gives "-3%"; the
        // inherited format index is not consulted.
        return (Integer.toString((int) value) + "%");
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
                    }
                }
            }

            // percent values always run up to 100 in steps of 20
            dataMin = computePercentValue();
            dataMax = 100.0;
            scaleStep = 20.0;

            // Traced: computePercentValue returning 50 gives a span of 50, over 30, so the scale
            // starts at 0; a return of 80 gives a span of 20 and keeps 80.
            if (((dataMax - dataMin) > 30.0) && (dataMin > 0.0)) {
                dataMin = 0.0;
            }

            resetPlotRect();
            adjustMinimum();

            computeVisibleScale();
            layoutBars();
        }
    }
}
