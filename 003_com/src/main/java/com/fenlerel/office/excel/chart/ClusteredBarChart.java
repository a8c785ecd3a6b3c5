/*
 * Percent-stacked bar axis on FormattedLabelAxis: reset fixes the scale between
 * computePercentValue() and 100 in steps of 10, formatValue prints whole-number percents, and data
 * labels come from drawStackedPercent. When hidden is set, drawSeries draws BarRenderer-owned
 * series itself, walking the list backward while reversed is true.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.an;

public class ClusteredBarChart
  extends FormattedLabelAxis
{
  public ClusteredBarChart(an book, boolean screen)
  {
    super(book, screen);
    includeZero = false;
    // reversed starts true, so hidden-mode drawing walks from the last series to the first unless
    // it is cleared later.
    reversed = true;
  }
  
  @Override
  protected void drawDataLabel(SeriesRenderer rndr, CanvasPainter canvas)
  {
    if (rndr != null)
      rndr.drawStackedPercent(canvas, series);
  }
  
  @Override
  void scaleForSeries(int numSeries) {
    if (numSeries > 1) {
      // Two or more series divide tickSize by 3, so 30 becomes 10; zero or one leaves it as is.
      tickSize /= 3.0F;
    }
  }
  
  @Override
  public String formatValue(double dfVal) { return Integer.toString((int)dfVal) + '%';
  }
  
  @Override
  protected void drawSeries(CanvasPainter canvas) {
    if (!hidden) {
      super.drawSeries(canvas);
      return;
    }
    assert (canvas != null);
    int i = 0;
    DataSeries s = null;
    BarRenderer rndr = null;
    // Bars are drawn in two passes over all series
    if (series != null) {
      int nCount = series.size();
      // Every extreme part is drawn before any stacked part, so the second pass paints over the
      // first; series owned by other renderer types are skipped.
      if (!reversed) {
        for (i = 0; i < nCount; i++) {
          s = series.get(i);
          if (s != null) {
            SeriesRenderer rndr2 = s.getOwner();
            if ((rndr2 instanceof BarRenderer)) {
              rndr = (BarRenderer)rndr2;
              rndr.drawExtremeStackedPercent(canvas, series);
            }
          }
        }
        for (i = 0; i < nCount; i++) {
          s = series.get(i);
          if (s != null) {
            SeriesRenderer rndr2 = s.getOwner();
            if ((rndr2 instanceof BarRenderer)) {
              rndr = (BarRenderer)rndr2;
              rndr.drawStackedPercent(canvas, series);
            }
          }
        }
      }
      else {
        for (i = nCount - 1; i >= 0; i--) {
          s = series.get(i);
          if (s != null) {
            SeriesRenderer rndr2 = s.getOwner();
            if ((rndr2 instanceof BarRenderer)) {
              rndr = (BarRenderer)rndr2;
              rndr.drawExtremeStackedPercent(canvas, series);
            }
          }
        }
        for (i = nCount - 1; i >= 0; i--) {
          s = series.get(i);
          if (s != null) {
            SeriesRenderer rndr2 = s.getOwner();
            if ((rndr2 instanceof BarRenderer)) {
              rndr = (BarRenderer)rndr2;
              rndr.drawStackedPercent(canvas, series);
            }
          }
        }
      }
    }
  }
  
  /**
   * rangeMin and rangeMax span every non-null series' start and end, while the first series' min
   * and max give way to the percent scale. A positive floor more than 40 below 100 snaps to 0: 55
   * becomes 0, 70 stays. With a null series list only the zeroing runs.
   */
  @Override
  public void reset() {
    dataMax = 0.0D;
    dataMin = 0.0D;
    rangeMax = 0.0D;
    rangeMin = 0.0D;
    DataSeries s = null;
    boolean rangeSet = false;
    if (series != null) {
      int nCount = series.size();
      for (int i = 0; i < nCount; i++) {
        s = series.get(i);
        if (s != null) {
          if (!rangeSet) {
            rangeMin = s.getStart();
            rangeMax = s.getEnd();
            dataMin = s.getMinValue();
            dataMax = s.getMaxValue();
            rangeSet = true;
          } else {
            if (rangeMin > s.getStart())
              rangeMin = s.getStart();
            if (rangeMax < s.getEnd()) {
              rangeMax = s.getEnd();
            }
          }
        }
      }
      dataMin = computePercentValue();
      dataMax = 100.0D;
      scaleStep = 10.0D;
      if ((dataMax - dataMin > 40.0D) && (dataMin > 0.0D))
        dataMin = 0.0D;
      resetPlotRect();
      adjustMinimum();
      computeVisibleScale();
      layoutBars();
    }
  }
}
