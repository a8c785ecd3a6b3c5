/*
 * A PNG picture record stored compressed as in CompressedPictureData; it reports 4 from PA and
 * 0x5430 from PB.
 */
package org.apache.poi.hslf.picture;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

class PngPictureData extends CompressedPictureData
{
  public PngPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 4;
  }

  @Override
  public short PB()
  {
    return 0x5430;
  }
}
