/*
 * Type 13 node, which RelationshipsPart maps to the vmlDrawing relationship, keeping the sheet
 * object and an index; its category is fixed at 2.
 */
package com.fenlerel.office.excel.export.xlsx;

import org.apache.poi.hssf.usermodel.am;

public class VmlDrawingNode extends PartNode
{
  protected am _sheet = null;
  protected int _index = 0;


  protected VmlDrawingNode(
    String name,
    am sheet,
    int index)
  {
    super(name, 13);

    _sheet = sheet;
    _index = index;
  }


  protected am getSheet()
  {
    return _sheet;
  }


  protected int getIndex()
  {
    return _index;
  }


  @Override
  public int getCategory()
  {
    return 2;
  }
}
