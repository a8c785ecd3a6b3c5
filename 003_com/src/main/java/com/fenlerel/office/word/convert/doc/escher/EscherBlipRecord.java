/*
 * Base of picture records that hold a position and length inside a shared stream rather than the
 * picture bytes themselves. The bytes are then read through getInputStream or copied to output by
 * writePictureData, and subclasses set position, length and stream in readData. createUid makes a
 * random 16-byte identifier with java.util.Random.
 */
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

  public EscherBlipRecord(EscherHeader header)
  {
    super(header);
  }

  protected static byte[] createUid()
  {
    Random random = new Random();
    byte[] uid = new byte[16];
    random.nextBytes(uid);
    return uid;
  }

  public InputStream getInputStream()
  {
    return new OleSegmentInputStream(this.dataStream, this._dataPosition, this._dataSize);
  }

  public abstract byte[] getUid();

  public void writePictureData(OLEOutputStream2 out)
    throws IOException
  {
    assert (this.dataStream != null);
    long start = out.position();
    // Locking the shared stream keeps other readers from moving its position between the seek and
    // the reads.
    synchronized (this.dataStream)
    {
    this.dataStream.seek(IOLEDataStream.SeekType.begin, this._dataPosition);
    byte[] buffer = new byte[8192];
    int remaining = this._dataSize;
    while (remaining > 0)
    {
      int count = this.dataStream.readBytes(buffer, Math.min(remaining, 8192));
      out.write(buffer, 0, count);
      remaining -= count;
    }
    }
    // After the copy, the position refers to the offset in out where the copied bytes begin.
    this._dataPosition = start;
  }
}
