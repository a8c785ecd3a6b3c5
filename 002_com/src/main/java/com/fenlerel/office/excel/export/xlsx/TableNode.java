/*
 * Type 16 node, mapped to the table relationship, storing the sheet index and an area value that
 * getValue() returns.
 */
package com.fenlerel.office.excel.export.xlsx;

public class TableNode extends PartNode
{
  private int dataType = 0;
  private int value = 0;
  private int _sheetIndex = -1;

  protected TableNode(String name, int tableIndex, int sheetIndex, int area)
  {
    super(name, 16);

    _sheetIndex = sheetIndex;
    value = area;
    dataType = tableIndex;
  }

  public int getValue()
  {
    return value;
  }
}
