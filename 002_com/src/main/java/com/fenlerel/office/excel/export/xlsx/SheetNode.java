/*
 * Sheet part node whose type is 12 for a chartsheet and 8 for a worksheet. It holds its sheet
 * index, its own RelationshipsPart and a category that the caller supplies instead of one derived
 * from the type.
 */
package com.fenlerel.office.excel.export.xlsx;

public class SheetNode extends PartNode
{
  private int _sheetIndex = -1;
  private RelationshipsPart relationships = null;
  private int category = 0;


  protected SheetNode(
    String name, int sheetIndex,
    RelationshipsPart relationships,
    boolean chartsheet, int category)
  {
    super(name, chartsheet ? 12 : 8);

    _sheetIndex = sheetIndex;
    this.category = category;

    this.relationships = relationships;
  }


  public int getSheetIndex()
  {
    return _sheetIndex;
  }


  public RelationshipsPart getRelationships()
  {
    return relationships;
  }


  @Override
  public int getCategory()
  {
    return category;
  }
}
