/*
 * Type 4 node, which RelationshipsPart maps to the office document relationship, holding the
 * workbook object and its own RelationshipsPart; its category is 2.
 */
package com.fenlerel.office.excel.export.xlsx;

import org.apache.poi.hssf.usermodel.at;

public class OfficeDocumentNode extends PartNode
{
  protected at workbook = null;
  protected RelationshipsPart relationships = null;


  protected OfficeDocumentNode(
    String name,
    at workbook,
    RelationshipsPart relationships)
  {
    super(name, 4);

    this.workbook = workbook;
    this.relationships = relationships;
  }


  @Override
  public int getCategory()
  {
    return 2;
  }
}
