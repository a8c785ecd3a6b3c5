package org.apache.poi.hslf.record;

/**
 * The text types of a text header atom (TextHeaderAtom.getTextType): 0 title, 1 body, 2 notes,
 * 4 other, 5 center body, 6 center title, 7 half body, 8 quarter body.
 */
public class cd
{
  /**
   * True for the body types, whose paragraphs take bullets and indent levels.
   */
  public static boolean Ac(int type)
  {
    return (type == 1) || (type == 5) || (type == 7) || (type == 8);
  }
}
