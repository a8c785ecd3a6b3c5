/*
 * Percent-stacked axis on FormattedAxis, starting with includeZero false and reversed true, that
 * prints values as whole-number percents and draws data labels through drawStackedPercent.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.an;

public class PercentBarChart
  extends FormattedAxis
{
  public PercentBarChart(an book, boolean screen)
  {
    super(book, screen);
    includeZero = false;
    reversed = true;
  }
  
  @Override
  protected void drawDataLabel(SeriesRenderer rndr, CanvasPainter canvas) {
    if (rndr != null)
      rndr.drawStackedPercent(canvas, series);
  }
  
  @Override
  public String formatValue(double dfVal) {
    return Integer.toString((int)dfVal) + '%';
  }
  
  /**
   * The range spans every non-null series' start and end, and the value scale runs from
   * computePercentValue() to 100 in steps of 10; a floor of 55 drops to 0 while 70 is kept.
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
