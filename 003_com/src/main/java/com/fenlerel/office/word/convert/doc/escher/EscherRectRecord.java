package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class EscherRectRecord extends EscherRecord
{
  private static final long serialVersionUID = 7745851206829186423L;
  protected int _xLeft;
  protected int _xRight;
  protected int _yBottom;
  protected int _yTop;

  public EscherRectRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
  }

  public EscherRectRecord(EscherHeader paramEscherHeader, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super(paramEscherHeader);
    this._xLeft = paramInt1;
    this._yTop = paramInt2;
    this._xRight = paramInt3;
    this._yBottom = paramInt4;
  }

  public int getBottom()
  {
    return this._yBottom;
  }

  public int getDataSize()
  {
    return 16;
  }

  public int getLeft()
  {
    return this._xLeft;
  }

  public int getRight()
  {
    return this._xRight;
  }

  public int getTop()
  {
    return this._yTop;
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    this._xLeft = paramPoiDocumentStream.getInt();
    this._yTop = paramPoiDocumentStream.getInt();
    this._xRight = paramPoiDocumentStream.getInt();
    this._yBottom = paramPoiDocumentStream.getInt();
  }

  public String toString(String paramString)
  {
    String str1 = System.getProperty("line.separator");
    String str2 = super.toString(paramString);
    String str6 = paramString + " ";
    String str3 = str2 + str6 + "_xLeft: " + this._xLeft + str1;
    String str4 = str3 + str6 + "_yTop: " + this._yTop + str1;
    String str5 = str4 + str6 + "_xRight: " + this._xRight + str1;
    return str5 + str6 + "_yBottom: " + this._yBottom + str1;
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    paramOLEOutputStream2.writeDword(this._xLeft);
    paramOLEOutputStream2.writeDword(this._yTop);
    paramOLEOutputStream2.writeDword(this._xRight);
    paramOLEOutputStream2.writeDword(this._yBottom);
  }
}
