/*
 * Record of an unhandled kind whose data is kept as a raw byte array sized from the header and
 * written back unchanged, so its size stays what was read.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class EscherUnknownRecord extends EscherRecord
{
  private static final long serialVersionUID = 4737070171977653935L;
  protected byte[] _data;

  public EscherUnknownRecord(EscherHeader header)
  {
    super(header);
    this._data = new byte[header._size];
  }

  public EscherUnknownRecord(EscherHeader header, byte[] data)
  {
    super(header);
    // The given bytes must match the header's size, since getDataSize reports the array length.
    assert (data.length == header._size);
    this._data = data;
  }

  public int getDataSize()
  {
    return this._data.length;
  }

  public void readData(PoiDocumentStream stream)
  {
    stream.read(this._data);
    assert (stream.isAtEnd());
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    out.write(this._data);
  }
}
