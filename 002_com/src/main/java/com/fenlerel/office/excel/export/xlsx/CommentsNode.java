/*
 * Part node of type 11, which RelationshipsPart maps to the comments relationship, holding the
 * sheet object passed in.
 */
package com.fenlerel.office.excel.export.xlsx;

import org.apache.poi.hssf.usermodel.am;

public class CommentsNode extends PartNode
{
  protected am _sheet = null;


  protected CommentsNode(String name, am sheet)
  {
    super(name, 11);

    _sheet = sheet;
  }


  protected am getSheet()
  {
    return _sheet;
  }


  @Override
  public int getCategory()
  {
    return 3;
  }
}
