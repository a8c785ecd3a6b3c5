/*
 * Holds the formatting of one character run as read from the binary format: a style index, flag
 * bits, span properties, special-character data and six font indices that start at 128.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class CharacterRun
  implements Cloneable
{
  public int styleIndex = -1;
  public byte flags = 0;
  public SpanProperties spanProperties = new SpanProperties();
  public boolean special;
  public char specialChar;
  public boolean hasSpecialData;
  int fontIndexAscii = 128;
  int fontIndexFarEast = 128;
  int fontIndexHAnsi = 128;
  int fontIndexComplex = 128;
  int fontIndexHint = 128;
  int fontIndexOther = 128;

  /**
   * The copy gets its own span properties through copy() plus styleIndex and flags; the
   * special-character fields and the font indices go back to their defaults.
   */
  public Object clone()
  {
    CharacterRun other = new CharacterRun();
    other.spanProperties = ((SpanProperties)this.spanProperties.copy());
    other.styleIndex = this.styleIndex;
    other.flags = this.flags;
    return other;
  }
}
