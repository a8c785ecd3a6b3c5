/*
 * Part node of type 5, which RelationshipsPart maps to the chart relationship, carrying the sheet
 * index and chart index it was built for.
 */
package com.fenlerel.office.excel.export.xlsx;

public class ChartNode extends PartNode
{
  private int _sheetIndex = -1;
  private int _chartIndex = -1;


  protected ChartNode(String name, int sheetIndex, int chartIndex)
  {
    super(name, 5);

    _sheetIndex = sheetIndex;
    _chartIndex = chartIndex;
  }


  public int getSheetIndex()
  {
    return _sheetIndex;
  }


  public int getChartIndex()
  {
    return _chartIndex;
  }


  @Override
  public int getCategory()
  {
    return 3;
  }
}
