/*
 * Type 17 node for an external link target; it has an empty name and overrides getPath() to return
 * the target itself, which stays empty when the target is null.
 */
package com.fenlerel.office.excel.export.xlsx;

public class HyperlinkNode extends PartNode
{
  private int linkIndex = -1;
  private int _sheetIndex = -1;
  private String target = "";


  protected HyperlinkNode(
    int hyperlinkIndex,
    int sheetIndex,
    String linkTarget)
  {
    super("", 17);

    linkIndex = hyperlinkIndex;
    _sheetIndex = sheetIndex;
    if (linkTarget != null) target = linkTarget;
  }


  public int getLinkIndex()
  {
    return linkIndex;
  }


  @Override
  public String getPath()
  {
    return target;
  }
}
