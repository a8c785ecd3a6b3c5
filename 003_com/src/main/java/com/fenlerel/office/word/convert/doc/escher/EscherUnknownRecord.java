package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class EscherUnknownRecord extends EscherRecord
{
  private static final long serialVersionUID = 4737070171977653935L;
  protected byte[] _data;

  public EscherUnknownRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
    this._data = new byte[paramEscherHeader._size];
  }

  public EscherUnknownRecord(EscherHeader paramEscherHeader, byte[] paramArrayOfByte)
  {
    super(paramEscherHeader);
    assert (paramArrayOfByte.length == paramEscherHeader._size);
    this._data = paramArrayOfByte;
  }

  public int getDataSize()
  {
    return this._data.length;
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
  {
    paramPoiDocumentStream.read(this._data);
    assert (paramPoiDocumentStream.isAtEnd());
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    paramOLEOutputStream2.write(this._data);
  }
}
