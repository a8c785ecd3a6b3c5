/*
 * A JPEG picture record whose body is handled by HeaderedPictureData; it reports 6 from PA and
 * 0x6E00 from PB.
 */
package org.apache.poi.hslf.picture;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

class JpegPictureData extends HeaderedPictureData
{
  protected JpegPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 6;
  }

  @Override
  public short PB()
  {
    return 0x6E00;
  }
}
