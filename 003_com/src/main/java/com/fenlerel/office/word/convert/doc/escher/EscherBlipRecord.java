package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.OleSegmentInputStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public abstract class EscherBlipRecord extends EscherRecord
  implements BlipStoreEntry
{
  private static final long serialVersionUID = 7253569910095219887L;
  protected long _dataPosition;
  protected int _dataSize;
  transient PoiDocumentStream dataStream;

  public EscherBlipRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
  }

  protected static byte[] createUid()
  {
    Random localRandom = new Random();
    byte[] arrayOfByte = new byte[16];
    localRandom.nextBytes(arrayOfByte);
    return arrayOfByte;
  }

  public InputStream getInputStream()
  {
    return new OleSegmentInputStream(this.dataStream, this._dataPosition, this._dataSize);
  }

  public abstract byte[] getUid();

  public void writePictureData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    assert (this.dataStream != null);
    long l = paramOLEOutputStream2.position();
    synchronized (this.dataStream)
    {
    this.dataStream.seek(IOLEDataStream.SeekType.begin, this._dataPosition);
    byte[] arrayOfByte = new byte[8192];
    int i = this._dataSize;
    while (i > 0)
    {
      int j = this.dataStream.readBytes(arrayOfByte, Math.min(i, 8192));
      paramOLEOutputStream2.write(arrayOfByte, 0, j);
      i -= j;
    }
    }
    this._dataPosition = l;
  }
}
