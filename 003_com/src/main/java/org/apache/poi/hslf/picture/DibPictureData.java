/*
 * A DIB picture record whose body is handled by HeaderedPictureData; it reports 5 from PA and
 * 0x46A0 from PB.
 */
package org.apache.poi.hslf.picture;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

class DibPictureData extends HeaderedPictureData
{
  protected DibPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 5;
  }

  @Override
  public short PB()
  {
    return 0x46A0;
  }
}
