/*
 * An EMF picture record stored compressed as in CompressedPictureData; it reports 2 from PA and
 * 0x3D40 from PB.
 */
package org.apache.poi.hslf.picture;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

class EmfPictureData extends CompressedPictureData
{
  public EmfPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 2;
  }

  @Override
  public short PB()
  {
    return 0x3D40;
  }
}
