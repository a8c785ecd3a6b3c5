/*
 * A WMF picture record stored compressed as in CompressedPictureData; it reports 3 from PA and
 * 0x2160 from PB. PD places a block built from the header's bounds before the inflated data, and
 * PF adds 22 bytes to the size to count that block.
 */
package org.apache.poi.hslf.picture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

class WmfPictureData extends CompressedPictureData
{
  public WmfPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 3;
  }

  @Override
  public short PB()
  {
    return 0x2160;
  }

  @Override
  protected InputStream PD() throws IOException
  {
    // The bounds are copied from the cached compressed header, and the bytes this object writes
    // become the prefix.
    a.a_2 bounds = new a.a_2();
    PictureHeader hdr = parseCompressedHeader();
    bounds.left = hdr.bounds.left;
    bounds.top = hdr.bounds.top;
    bounds.right = hdr.bounds.right;
    bounds.bottom = hdr.bounds.bottom;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    bounds.write(bos);
    bos.close();
    byte[] barray = bos.toByteArray();
    // The prefix is read first, then the inflated stream from CompressedPictureData.
    return new SequenceInputStream(new ByteArrayInputStream(barray), super.PD());
  }

  @Override
  protected int PF() throws IOException
  {
    return super.PF() + 22;
  }
}
