/*
 * Type 0 node that holds the WorkbookPackageBuilder; RelationshipsPart assigns no relationship
 * type to code 0.
 */
package com.fenlerel.office.excel.export.xlsx;

public class WorkbookNode extends PartNode
{
  protected WorkbookPackageBuilder workbook = null;


  protected WorkbookNode(String name, WorkbookPackageBuilder workbook)
  {
    super(name, 0);
    this.workbook = workbook;
  }


  protected WorkbookPackageBuilder getWorkbook()
  {
    return workbook;
  }
}
