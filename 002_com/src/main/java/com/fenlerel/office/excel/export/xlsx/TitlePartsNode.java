/*
 * Node that carries the sheet list for the extended properties, with a type code given by the
 * caller; DocPropsWriter reads the titles and counts from it.
 */
package com.fenlerel.office.excel.export.xlsx;

public class TitlePartsNode extends PartNode
{
  WorkbookPackageBuilder.SheetInfo[] titles = null;
  boolean docSecurity = false;

  public TitlePartsNode(String name, int type)
  {
    super(name, type);
  }


  public TitlePartsNode(
    WorkbookPackageBuilder.SheetInfo[] titles, String name, int type)
  {
    super(name, type);

    this.titles = titles;
  }


  /**
   * This and the other title methods need the titles array, which only the three-argument
   * constructor sets.
   */
  public short getTitleCount()
  {
    return (short)titles.length;
  }


  public short getHeadingCount()
  {
    short headingCount = 0;
    for (int i = 0; i < titles.length; ++i)
    {
      if (titles[i].isChartsheet())
      {
        ++headingCount;
      }
    }

    return headingCount;
  }


  public String getTitle(short index)
  {
    return titles[index].getSheetName();
  }


  public boolean hasDocSecurity()
  {
    return docSecurity;
  }

}
