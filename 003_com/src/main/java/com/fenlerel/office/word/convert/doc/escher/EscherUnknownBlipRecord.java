/*
 * Picture record of a kind not otherwise handled: its data is kept as raw bytes and written back
 * unchanged, and it offers no stream, MIME type or uid.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.InputStream;

public class EscherUnknownBlipRecord extends EscherBlipRecord
{
  private static final long serialVersionUID = 6412035888466703081L;
  protected byte[] _data;

  public EscherUnknownBlipRecord(EscherHeader header)
  {
    super(header);
    // The buffer length comes from the header, so readData fills exactly the record's declared
    // size.
    this._data = new byte[header._size];
  }

  public InputStream getInputStream()
  {
    // Returns null in place of the base's segment stream, since this class never sets a data
    // position.
    return null;
  }

  public String getMimeType()
  {
    return null;
  }

  public byte[] getUid()
  {
    return null;
  }

  public void readData(PoiDocumentStream stream)
  {
    stream.read(this._data);
    assert (stream.isAtEnd());
  }

  public int getDataSize()
  {
    return this._data.length;
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    out.write(this._data);
  }
}
