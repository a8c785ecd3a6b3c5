/*
 * Fills a DataSeries from one chart series in loadSeries: point values, then labels, then
 * per-point colors, then the name. Values and labels each come from a cell range when the series
 * has one and its sheet resolves, otherwise from constants or model labels. Multi-row ranges are
 * read row by row and single-row ranges column by column, into a flat index from 0. Numeric labels
 * need dataFormatter set before loading, or they stay null.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.hssf.usermodel.j;

public class SeriesValueLoader extends DataSeries
{
  protected HSSFDataFormatter dataFormatter = null;
  
  protected boolean includeHeader = true;
  
  /**
   * Returns null for a null cell, for types other than 0, 1 and 4, and for type 0 with no
   * formatter. Type 0 goes through the formatter's c() or d() as HSSFDataFormatter.a() decides, 1
   * gives the rich text's string, and 4 gives TRUE or FALSE.
   */
  protected String formatCellText(f cell)
  {
    String s = null;
    if (cell != null) {
      int nType = cell.big();
      // Formula cells are formatted by their cached result type
      if (nType == 2)
        nType = cell.bix();
      switch (nType) {
      case 0: 
        if (dataFormatter != null) {
          if (HSSFDataFormatter.a(cell, null))
            s = dataFormatter.c(cell);
          else
            s = dataFormatter.d(cell);
        }
        break;
      case 1: 
        ae rtText = cell.bio();
        if (rtText != null)
          s = rtText.getString();
        break;
      case 4: 
        s = cell.biq() == true ? "TRUE" : "FALSE";
        break;
      default:
        break;
      }
    }
    return s;
  }
  
  public void setDataFormatter(HSSFDataFormatter format) {
    dataFormatter = format;
  }
  
  /**
   * Labels come from the model, not the series: index i gets model.c(i, wbook) for i below the
   * series' bjI(); a null workbook or series leaves labels untouched.
   */
  protected void loadSeriesLabels(an wbook, h model, j series) {
    if ((wbook != null) && (series != null)) {
      int nCount = series.bjI();
      createLabels(nCount);
      for (int i = 0; i < nCount; i++) {
        String s = model.c(i, wbook);
        setLabelAt(i, s);
      }
    }
  }
  
  public void loadSeries(an wbook, h model, j series, int sheet, boolean hidden)
  {
    // Value loading may fall back to loadConstantValues, which writes labels "1" to "n", and
    // loadCellValues then replaces them; loadSeriesName runs last, after the label was set from
    // axF(), and acts only when axF() is null.
    loadRangeValues(wbook, series, sheet, hidden);
    loadCellValues(wbook, model, series, sheet, hidden);
    loadCategoryIndexes(series);
    loadSeriesName(wbook, series, sheet);
  }
  
  /** A series without a name of its own is named by the text of the cell its name links to. */
  protected void loadSeriesName(an wbook, j series, int sheet) {
    org.apache.poi.hssf.b.b link = series.k(wbook);
    if ((series.axF() != null) || (link == null)) return;
    try {
      // The link's bmU() sheet is used when non-negative, else the caller's, and row aXz() with
      // column aWD() picks the cell; a null sheet or any other failure is swallowed and the label
      // stays as set earlier.
      af ar = wbook.FP(link.bmU() >= 0 ? link.bmU() : sheet).FJ(link.aXz());
      if (ar != null)
        setLabel(formatCellText(ar.FF(link.aWD())));
    } catch (Throwable te) {}
  }
  
  /**
   * Points come from the bjI() constants Fc(i) with labels "1" to "n"; three values give labels 1,
   * 2, 3, start 0 and end 3.
   */
  protected void loadConstantValues(j series)
  {
    if (series != null) {
      int nCount = series.bjI();
      createPoints(nCount);
      createLabels(nCount);
      m_color = series.yC();
      setLabel(series.axF());
      for (int i = 0; i < nCount; i++) {
        double v = series.Fc(i);
        setPointValue(i, v);
        setLabelAt(i, "" + (i + 1));
      }
      start = 0.0D;
      end = nCount;
    }
  }
  
  public void setIncludeHeader(boolean include) {
    includeHeader = include;
  }
  
  /**
   * Returns -1 for a negative start, an end before its start, or a count above Integer.MAX_VALUE;
   * the product is formed in long, so 70000 by 70000 cells gives -1 instead of wrapping. Rows 2 to
   * 4 in one column give 3.
   */
  private static int cellCount(int row1, int col1, int row2, int col2) {
    if ((row1 < 0) || (col1 < 0) || (row2 < row1) || (col2 < col1)) return -1;
    long n = ((long)row2 - row1 + 1L) * ((long)col2 - col1 + 1L);
    return (n > Integer.MAX_VALUE) ? -1 : (int)n;
  }
  
  /**
   * Falls back to constants when bjZ() is false, when bjV() names a sheet FT() cannot map, when
   * hidden is set without such a reference, when the sheet is missing or its lookup throws, and
   * when the range is invalid.
   */
  protected void loadRangeValues(an wbook, j series, int sheet, boolean hidden) {
    if ((wbook == null) || (series == null)) return;
    if (!series.bjZ()) {
      loadConstantValues(series);
      return;
    }
    int fs = series.bjV();
    if (fs >= 0) {
      int ss = wbook.FT(fs);
      if (ss < 0) {
        loadConstantValues(series);
        return;
      }
      sheet = ss;
    }
    else if (hidden) {
      loadConstantValues(series);
      return;
    }
    
    aj s = null;
    try {
      s = wbook.FP(sheet);
      if (s == null) {
        loadConstantValues(series);
        return;
      }
    } catch (Throwable te) {
      loadConstantValues(series);
      return;
    }
    int row1 = series.bjR();
    int col1 = series.bjS();
    int col2 = series.bjT();
    int row2 = series.bjU();
    int nrows = row2 - row1 + 1;
    int ncols = col2 - col1 + 1;
    
    int nCount = cellCount(row1, col1, row2, col2);
    if (nCount < 0) {
      loadConstantValues(series);
      return;
    }
    createPoints(nCount);
    m_color = series.yC();
    setLabel(series.axF());
    int offset = 0;
    int col = 0;
    int row = 0;
    af ar = null;
    f ln = null;
    // Multi-row ranges put cell (row, col) at (row - row1) * ncols + (col - col1): rows 0 to 1 and
    // columns 2 to 3 place cell (1, 3) at 1 * 2 + 1 = 3. Missing rows, missing cells and type 3
    // cells leave their point unset, and a failing read stores 0.
    if (nrows > 1) {
      for (row = row1; row <= row2; row++) {
        for (col = col1; col <= col2; col++) {
          ar = s.FJ(row);
          if (ar != null) {
            ln = ar.FF(col);
            if ((ln != null) && (ln.big() != 3)) {
              double pVal = 0.0D;
              try {
                pVal = ln.bil();
              }
              catch (Throwable n2) {}
              setPointValue(col - col1 + offset, pVal);
            } } }
        offset += ncols;
      }
      // Rows 5 to 6 over three columns give start 5 and end 11.
      start = row1;
      end = row1 + nCount;
    }
    else {
      // A single-row range puts each cell at col - col1, with start col1 and end col1 + nCount.
      for (col = col1; col <= col2; col++) {
        for (row = row1; row <= row2; row++) {
          ar = s.FJ(row);
          if (ar != null) {
            ln = ar.FF(col);
            if ((ln != null) && (ln.big() != 3)) {
              double pVal = 0.0D;
              try {
                pVal = ln.bil();
              }
              catch (Throwable n2) {}
              setPointValue(row - row1 + offset, pVal);
            } } }
        offset += nrows;
      }
      start = col1;
      end = col1 + nCount;
    }
  }
  
  /**
   * Mirrors loadRangeValues for labels using bka(), bkf() and the bkb() to bke() range, falling
   * back to loadSeriesLabels in the same cases. A missing row leaves its labels unset, while a
   * missing cell in an existing row gets null.
   */
  protected void loadCellValues(an wbook, h model, j series, int sheet, boolean hidden)
  {
    if ((wbook == null) || (series == null)) return;
    if (!series.bka()) {
      loadSeriesLabels(wbook, model, series);
      return;
    }
    int fs = series.bkf();
    if (fs >= 0) {
      int ss = wbook.FT(fs);
      if (ss < 0) {
        loadSeriesLabels(wbook, model, series);
        return;
      }
      sheet = ss;
    }
    else if (hidden) {
      loadSeriesLabels(wbook, model, series);
      return;
    }
    
    aj s = null;
    try {
      s = wbook.FP(sheet);
      if (s == null) {
        loadSeriesLabels(wbook, model, series);
        return;
      }
    } catch (Throwable te) {
      loadSeriesLabels(wbook, model, series);
      return;
    }
    int row1 = series.bkb();
    int col1 = series.bkc();
    int col2 = series.bkd();
    int row2 = series.bke();
    int nrows = row2 - row1 + 1;
    int ncols = col2 - col1 + 1;
    
    int nCount = cellCount(row1, col1, row2, col2);
    if (nCount < 0) {
      loadSeriesLabels(wbook, model, series);
      return;
    }
    createLabels(nCount);
    
    if (nrows > 1) {
      int offset = 0;
      for (int row = row1; row <= row2; row++) {
        for (int col = col1; col <= col2; col++) {
          af ar = s.FJ(row);
          if (ar != null) {
            f ln = ar.FF(col);
            String label = formatCellText(ln);
            setLabelAt(col - col1 + offset, label);
          }
        }
        offset += ncols;
      }
    }
    else {
      int offset = 0;
      for (int col = col1; col <= col2; col++) {
        for (int row = row1; row <= row2; row++) {
          af ar = s.FJ(row);
          if (ar != null) {
            f ln = ar.FF(col);
            String label = formatCellText(ln);
            setLabelAt(row - row1 + offset, label);
          }
        }
        offset += nrows;
      }
    }
  }
  
  /**
   * pointColors is cleared on each call, so a series whose bjJ() is 0 keeps no colors from an
   * earlier load; otherwise entry i holds hS(i).
   */
  protected void loadCategoryIndexes(j series) {
    if (series != null) {
      pointColors = null;
      int nColors = series.bjJ();
      if (nColors > 0) {
        pointColors = new int[nColors];
        for (int i = 0; i < nColors; i++) {
          pointColors[i] = series.hS(i);
        }
      }
    }
  }
}
