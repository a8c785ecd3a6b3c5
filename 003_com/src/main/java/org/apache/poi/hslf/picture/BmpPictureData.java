package org.apache.poi.hslf.picture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;
import org.apache.poi.util.LittleEndian;

class BmpPictureData extends HeaderedPictureData
{
  protected BmpPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  @Override
  public short PA()
  {
    return 7;
  }

  @Override
  public short PB()
  {
    return 0x7A80;
  }

  /**
   * Puts a 14-byte file header in front of the body read by HeaderedPictureData.
   */
  @Override
  protected InputStream PD() throws IOException
  {
    final byte[] hdr = new byte[14];
    LittleEndian.r(hdr, 0, 0x4D42);   //bitmap signature 'BM'
    // This already includes the 14 header bytes. Record length 1017 gives 1000 body bytes and 1014
    // here.
    LittleEndian.r(hdr, 2, PF());  //file size
    LittleEndian.r(hdr, 6, 0); //reserved
    // pixel data offset, read from the info header at the start of the body
    final PushbackInputStream body = new PushbackInputStream(super.PD(), 40);
    final byte[] info = new byte[40];
    int read = 0;
    for (int n; read < 40 && (n = body.read(info, read, 40 - read)) > 0; read += n) {
    }
    body.unread(info, 0, read);
    LittleEndian.r(hdr, 10, 14 + pixelOffset(info));
    return new SequenceInputStream(new ByteArrayInputStream(hdr), body);
  }

  /**
   * The info header, a BITMAPINFOHEADER's three bit masks and the color table (3 bytes an entry
   * after a 12-byte core header, 4 after the others) come before the pixels.
   */
  private static int pixelOffset(byte[] info)
  {
    final int size = LittleEndian.getInt(info, 0);
    if (size == 12)
      return 12 + (info[10] > 0 && info[10] <= 8 ? 3 << info[10] : 0);
    final int bits = LittleEndian.getShort(info, 14);
    final int colors = LittleEndian.getInt(info, 32);
    final int masks = size == 40 && LittleEndian.getInt(info, 16) == 3 ? 12 : 0;
    return size + masks + 4 * (colors != 0 ? colors : bits > 0 && bits <= 8 ? 1 << bits : 0);
  }

  @Override
  protected int PF()
  {
    return super.PF() + 14;
  }


}
