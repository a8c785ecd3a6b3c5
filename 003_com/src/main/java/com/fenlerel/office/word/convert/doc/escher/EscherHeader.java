package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

public class EscherHeader
  implements Serializable
{
  private static final long serialVersionUID = -2883376366527971073L;
  protected short _options;
  protected short _recordId;
  protected int _size;

  public EscherHeader(byte paramByte, short paramShort1, short paramShort2, int paramInt)
  {
    this._options = (short)(paramByte & 0xF);
    this._options = (short)(this._options | paramShort1 << 4);
    this._recordId = paramShort2;
    this._size = paramInt;
  }

  public EscherHeader(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    readHeader(paramPoiDocumentStream);
  }

  public EscherHeader(short paramShort1, short paramShort2, int paramInt)
  {
    this((byte)0, paramShort1, paramShort2, paramInt);
  }

  public static final int getHeaderSize()
  {
    return 8;
  }

  public final boolean isContainer()
  {
    return (0xF & this._options) == 15;
  }

  public final short getRecordId()
  {
    return this._recordId;
  }

  public final short getInstance()
  {
    return (short)(this._options >> 4);
  }

  protected void readHeader(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    this._options = paramPoiDocumentStream.getShort();
    this._recordId = paramPoiDocumentStream.getShort();
    this._size = paramPoiDocumentStream.getInt();
  }

  protected void writeHeader(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    paramOLEOutputStream2.writeShort(this._options);
    paramOLEOutputStream2.writeShort(this._recordId);
    paramOLEOutputStream2.writeDword(this._size);
  }

  public final int getSize()
  {
    return this._size;
  }

  public void setSize(int paramInt)
  {
    this._size = paramInt;
  }

  public final void setInstance(short paramShort)
  {
    this._options = (short)(this._options & 0xF);
    this._options = (short)(this._options | paramShort << 4);
  }
}
