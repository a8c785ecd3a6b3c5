/*
 * Turns a chart model and its workbook into a drawable chart. setSourceData stores the workbook,
 * sheet index and hidden flag in fields, and buildChart works from them: it picks a number format,
 * lets initChart replace scrollView with the axis class that fits model.bji() and the bjh(), biT()
 * and biU() flags, copies colors, and loads series into that axis. When bji() is 7, fillPoints
 * groups series into a ValueAxis2; for other codes fillSeries adds one SeriesValueLoader per
 * series. Each loader gets a renderer from createRenderer and the formatter getDataFormatter takes
 * from the current axis. refresh reuses whatever the last setSourceData stored.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.hssf.usermodel.j;

public class ChartDataLoader
  extends CellPanel
{
  protected boolean includeHidden = false;
  /**
   * 65535 means no format was found; findFormatIndex returns it for every missing input, and
   * buildChart passes it on to the axis setFormat calls.
   */
  protected int formatIndex = 65535;
  protected an workbook = null;
  protected int sheetIndex;
  
  public ChartDataLoader(boolean screen)
  { 
    super(screen);
    formatIndex = 0xffff;
  }
  
  private void buildChart(h model)
  {
    // The index is found before initChart because initChart hands formatIndex to the new axis
    // object's setFormat.
    formatIndex = findFormatIndex(workbook, model, sheetIndex, 0);
    setTitle(model.bjj());
    // initChart replaces scrollView, so the color, step-mode and series calls below reach the new
    // axis and not any earlier one.
    initChart(model);

    backgroundColor = model.bjc();
    labelColor = model.bjg();
    titleColor = model.bjf();
    lineColor = model.bje();
    if (model.bji() == 5) {
      scrollView.setStepMode(true);
    } else {
      scrollView.setStepMode(false);
    }
    // The bji() value 7 takes the grouped path; clearHiddenSeries and fillPoints cast scrollView
    // to ValueAxis2, which initChart creates only for that value, and clearHiddenSeries runs first
    // so its scales are registered before any group is added.
    if (model.bji() != 7) {
      fillSeries(workbook, model, sheetIndex, includeHidden);
    } else {
      clearHiddenSeries(model);
      fillPoints(workbook, model, sheetIndex, includeHidden);
    }
    // reset runs only after every series is added; the reset methods of the percent chart classes
    // derive their ranges from the series list.
    scrollView.reset();
    // Only bji() 5 with biT() set tells the axis not to reverse, and with bjh() also set the axis
    // is marked hidden.
    if ((model.bji() == 5) && (model.biT())) {
      scrollView.setReversed(false);
      if (model.bjh())
        scrollView.setHidden(true);
    }
    refreshIfScrollChanged();
  }
  
  /**
   * Returns model.bja() unless it is 65535, else the index al.h() gives for the style of the cell
   * at the series' bjR() row and bjS() column. The sheet is the one FT() maps bjV() to when both
   * are non-negative, else the caller's. A null workbook, model, series, sheet or row, a type 3
   * cell, a cell with no bis(), or a throwing sheet lookup leaves 65535.
   */
  protected int findFormatIndex(an book, h model, int sheet, int nSeriesIndex)
  {
    int nFormatIndex = 65535;
    if (book == null) return nFormatIndex;
    if (model == null) return nFormatIndex;
    nFormatIndex = model.bja();
    // Without a chart format, fall back to the style of the series' first source cell
    if (nFormatIndex == 65535) {
      j series = model.EG(nSeriesIndex);
      if (series == null) return nFormatIndex;
      int fs = series.bjV();
      if (fs >= 0) {
        int ss = book.FT(fs);
        if (ss >= 0) sheet = ss;
      }
      aj s = null;
      try {
        s = book.FP(sheet);
        if (s == null) return nFormatIndex;
      } catch (Throwable te) {
        return nFormatIndex;
      }
      int row = series.bjR();
      int col = series.bjS();
      af ar = s.FJ(row);
      if (ar != null) {
        f ln = ar.FF(col);
        if ((ln != null) && (ln.big() != 3) && (ln.bis() != null))
          nFormatIndex = al.h(ln.bis());
      }
    }
    return nFormatIndex;
  }
  
  /**
   * Returns bjK() when the series' bjM() is false and yC() when it is true; fillSeries and
   * fillPoints pass the result to setColor.
   */
  protected int getFormatIndex(an wbook, j series) {
    int nIndex = -1;
    if (!series.bjM())
      nIndex = series.bjK();
    else
      nIndex = series.yC();
    return nIndex;
  }
  
  /**
   * Maps a style code to a renderer, with visible choosing between two variants: for 3, 4 and 6
   * true gives the 3D class, and for 5 true gives BarRenderer and false StepAreaRenderer. Code 0
   * gives a LinePointRenderer showing markers when bjN() is true, and every other code falls to
   * the same pair as 6. For example style 4 with visible false yields a HorizontalBarRenderer.
   */
  protected SeriesRenderer createRenderer(int nStyle, j series, boolean visible) {
    SeriesRenderer rndr = null;
    assert (series != null);
    switch (nStyle) { case 0:
      rndr = new LinePointRenderer();
      if (series.bjN())
        ((LinePointRenderer)rndr).setShowMarkers(true);
      else {
        ((LinePointRenderer)rndr).setShowMarkers(false);
      }
      break;
    case 3:
      if (visible)
        rndr = new Pie3DRenderer();
      else
        rndr = new PieRenderer();
      break;
    case 4:
      if (visible)
        rndr = new HorizontalBar3DRenderer();
      else
        rndr = new HorizontalBarRenderer();
      break;
    case 5:
      if (visible)
        rndr = new BarRenderer();
      else
        rndr = new StepAreaRenderer();
      break;
    case 6:
      if (visible)
        rndr = new Bar3DRenderer();
      else
        rndr = new BarRenderer2();
      break;
    default:
      if (visible)
        rndr = new Bar3DRenderer();
      else
        rndr = new BarRenderer2();
      break;
    }
    
    // Each renderer is bound to the scrollView current at creation, so renderers must be built
    // after initChart has replaced it.
    rndr.setAxis(scrollView);
    return rndr;
  }
  
  public void setSourceData(an book, h model, int sheet, boolean hidden) {
    // If book or model is null nothing changes, and the workbook, sheet and flag from any earlier
    // call stay in place.
    if ((model != null) && (book != null)) {
      workbook = book;
      sheetIndex = sheet;
      includeHidden = hidden;
      buildChart(model);
    }
  }
  
  protected void fillSeries(an wbook, h model, int sheet, boolean hidden)
  {
    int nCount = model.bjm();
    // bji() 2, 4 and 6 use color scheme 1 and all other codes scheme 0; the scheme is set before
    // any getSeriesColor call in the loop.
    switch (model.bji()) {
    case 2:
    case 4:
    case 6:
      scrollView.setColorScheme(1);
      break;
    default:
      scrollView.setColorScheme(0);
      break;
    }
    for (int i = 0; i < nCount; i++) {
      // A null series is skipped, so scrollView's series positions can fall behind i while
      // getSeriesColor is still asked with the model index i.
      j series = model.EG(i);
      if (series != null) {
        SeriesValueLoader loader = new SeriesValueLoader();
        loader.setIncludeHeader(model.biS());
        // The formatter must be in place before loadSeries, since numeric label cells are
        // formatted while the series loads.
        loader.setDataFormatter(getDataFormatter(model));
        loader.loadSeries(workbook, model, series, sheetIndex, hidden);
        if (series.bjM())
          loader.setColor(scrollView.getSeriesColor(i));
        else {
          loader.setColor(getFormatIndex(workbook, series));
        }
        // The model's bjh() flag is passed as visible, so it picks the 3D or flat renderer for
        // every series in the chart.
        loader.setOwner(createRenderer(model.bji(), series, model.bjh()));
        scrollView.addSeries(loader);
      }
    }
  }
  
  /**
   * Builds one ValueAxis2 group per entry below bjA(), using that group's type, fill, marker and
   * axis values, then loads each series fx(i, k) names into it, skipping negative indexes and null
   * series. Each loaded series is appended to scrollView and its position, getSeriesCount() - 1,
   * recorded in the group. Only the first loaded series of a group sets that group's format,
   * through findFormatIndex with its model index m.
   */
  protected void fillPoints(an wbook, h model, int sheet, boolean hidden)
  {
    scrollView.setColorScheme(0);
    int nCount = model.bjA();
    for (int i = 0; i < nCount; i++) {
      int nType = model.EL(i);
      boolean filled = model.EN(i);
      boolean markers = model.EO(i);
      int axis = model.EM(i);
      int x = ((ValueAxis2)scrollView).addGroup(nType, filled, markers, axis);
      boolean formattedAxis = false;
      int nMarkers = model.EP(i);
      for (int k = 0; k < nMarkers; k++) {
        int m = model.fx(i, k);
        if (m >= 0) {
          j series = model.EG(m);
          if (series != null) {
            SeriesValueLoader loader = new SeriesValueLoader();
            loader.setIncludeHeader(model.biS());
            loader.setDataFormatter(getDataFormatter(model));
            loader.loadSeries(wbook, model, series, sheet, hidden);
            if (series.bjM())
              loader.setColor(scrollView.getSeriesColor(m));
            else {
              loader.setColor(getFormatIndex(wbook, series));
            }
            // Grouped series use the group's type as style and pass false, so only flat renderer
            // variants are made here.
            loader.setOwner(createRenderer(nType, series, false));
            scrollView.addSeries(loader);
            ((ValueAxis2)scrollView).addGroupIndex(x, scrollView.getSeriesCount() - 1);
            if (!formattedAxis) {
              int nFormatIndex = findFormatIndex(wbook, model, sheet, m);
              ((ValueAxis2)scrollView).setGroupFormat(x, nFormatIndex);
              formattedAxis = true;
            }
          }
        }
      }
    }
  }
  
  /**
   * Registers each ID ET(i), for i below bjB(), as a scale on the ValueAxis2; buildChart calls it
   * just before fillPoints.
   */
  protected void clearHiddenSeries(h model) {
    int nCount = model.bjB();
    for (int i = 0; i < nCount; i++) {
      int nID = model.ET(i);
      ((ValueAxis2)scrollView).addScale(nID);
    }
  }
  
  public void refresh(h model)
  {
    buildChart(model);
  }
  
  /**
   * Returns the formatter of the axis class initChart created, splitting on bji() and bjh() as
   * initChart does for codes other than 7: bji() 3 reads FormattedAxis2, bji() 4 FormattedTickAxis
   * or FormattedDataAxis, other codes FormattedLabelAxis or FormattedAxis. Each cast assumes
   * scrollView is of the matching class.
   */
  public HSSFDataFormatter getDataFormatter(h model)
  {
    HSSFDataFormatter fmt = null;
    if (model.bji() == 3) {
      fmt = ((FormattedAxis2)scrollView).getFormatter();
    } else if (model.bji() == 4) {
      if (model.bjh())
        fmt = ((FormattedTickAxis)scrollView).getFormatter();
      else
        fmt = ((FormattedDataAxis)scrollView).getFormatter();
    }
    else if (model.bjh())
      fmt = ((FormattedLabelAxis)scrollView).getFormatter();
    else {
      fmt = ((FormattedAxis)scrollView).getFormatter();
    }
    return fmt;
  }
  
  /**
   * Replaces scrollView with an axis chosen by bji(): 7 gives ValueAxis2, 3 FormattedAxis2, 4 a
   * tick or data axis family, and any other code a label or plain axis family, with bjh() choosing
   * the family. Inside a family biT() and biU() pick the class; for example bji() 4 with bjh(),
   * biT() and biU() all true gives ThreeDClusteredBarChart, and bji() 2 with all three false gives
   * FormattedAxis.
   */
  protected void initChart(h model)
  {
    if (model.bji() == 7) {
      scrollView = new ValueAxis2(workbook, compact);
      ((ValueAxis2)scrollView).setFormat(formatIndex);
    }
    else if (model.bji() == 3) {
      scrollView = new FormattedAxis2(workbook, compact);
      ((FormattedAxis2)scrollView).setFormat(formatIndex);
      // For bji() 3 a non-empty name on the first series replaces the title set in buildChart, and
      // both side labels are cleared.
      j series = model.EG(0);
      if (series != null) {
        String theString = series.axF();
        if ((theString != null) && (theString.length() > 0))
          setTitle(series.axF());
      }
      setLeftLabel(null);
      setRightLabel(null);
    }
    else if (model.bji() == 4) {
      if (model.bjh()) {
        if (model.biT()) {
          if (model.biU())
            scrollView = new ThreeDClusteredBarChart(workbook, compact);
          else
            scrollView = new ReverseStackedAxis(workbook, compact);
        }
        else {
          scrollView = new FormattedTickAxis(workbook, compact);
        }
        ((FormattedTickAxis)scrollView).setFormat(formatIndex);
      } else {
        if (model.biT()) {
          if (model.biU())
            scrollView = new PercentAxis(workbook, compact);
          else {
            scrollView = new SimpleAxis(workbook, compact);
          }
        }
        else {
          scrollView = new FormattedDataAxis(workbook, compact);
        }
        
        ((FormattedDataAxis)scrollView).setFormat(formatIndex);
      }
      setLeftLabel(model.bjk());
      setRightLabel(model.bjl());
    } else {
      if (model.bjh()) {
        if (model.biT()) {
          if (model.biU())
            scrollView = new ClusteredBarChart(workbook, compact);
          else
            scrollView = new ReverseOrderAxis(workbook, compact);
        }
        else {
          scrollView = new FormattedLabelAxis(workbook, compact);
        }
        
        ((FormattedLabelAxis)scrollView).setFormat(formatIndex);
      }
      else {
        if (model.biT()) {
          if (model.biU())
            scrollView = new PercentBarChart(workbook, compact);
          else {
            scrollView = new StackedAxis(workbook, compact);
          }
        }
        else {
          scrollView = new FormattedAxis(workbook, compact);
        }
        
        ((FormattedAxis)scrollView).setFormat(formatIndex);
      }
      setLeftLabel(model.bjk());
      setRightLabel(model.bjl());
    }
    
    // The plot area is the panel bounds less the header at the top and the bottom margin; bounds
    // from 0 to 400 with a header of 30 and margin of 20 give a plot from 30 to 380.
    Rect plotBounds = new Rect(bounds);
    plotBounds.top = ((int)(plotBounds.top + getHeaderHeight()));
    plotBounds.bottom = ((int)(plotBounds.bottom - getBottomMargin()));
    scrollView.setRects(plotBounds, plotBounds);
    scrollView.setColor(model.bjb());
    scrollView.setAxisColor(model.bjd());
    scrollView.setTextColor(model.bjg());
  }
}
