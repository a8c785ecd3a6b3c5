/*
 * Type 15 node, always named vbaProject.bin, mapped to the VBA project relationship.
 */
package com.fenlerel.office.excel.export.xlsx;

public class VbaProjectNode extends PartNode
{
  protected VbaProjectNode()
  {
    super("vbaProject.bin", 15);
  }
}
