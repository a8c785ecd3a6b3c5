package org.apache.poi.hslf.picture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.poi.hslf.b_2;
import org.apache.poi.hslf.c.a;
import org.apache.poi.util.LittleEndian;

class BmpPictureData extends HeaderedPictureData
{
  protected BmpPictureData(b_2 document, int offset, int length, a parent)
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
    LittleEndian.r(hdr, 10, 2);
    return new SequenceInputStream(new ByteArrayInputStream(hdr), super.PD());
  }

  @Override
  protected int PF()
  {
    return super.PF() + 14;
  }


}
