package org.apache.poi.hslf.picture;

import org.apache.poi.hslf.b_2;
import org.apache.poi.hslf.c.a;

class EmfPictureData extends CompressedPictureData
{
  public EmfPictureData(b_2 document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  /**
   * Matches case 2 in PictureData.create, which builds this class.
   */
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
