package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.SerializableSparseArray;

import java.io.IOException;

public class EscherOptRecord extends EscherRecord
{
  private static final long serialVersionUID = -5222747900290312632L;
  protected SerializableSparseArray<OfficeArtFOPTE> _options = new SerializableSparseArray();

  public EscherOptRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
  }

  public void addOption(OfficeArtFOPTE paramOfficeArtFOPTE)
  {
    if (this._options.get(paramOfficeArtFOPTE.getOpid()) == null)
    {
      this._header.setInstance((short)(1 + this._header.getInstance()));
      this._header.setSize(paramOfficeArtFOPTE.getSize() + this._header.getSize());
    }
    this._options.put(paramOfficeArtFOPTE.getOpid(), paramOfficeArtFOPTE);
  }

  public int getDataSize()
  {
    int i = 0;
    for (int j = 0; j < this._options.size(); ++j)
      i += this._options.valueAt(j).getSize();
    return i;
  }

  public OfficeArtFOPTE getOption(int paramInt)
  {
    return this._options.get(paramInt);
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    long l = 0L;
    for (int i = 0; i < this._header.getInstance(); ++i)
    {
      OfficeArtFOPTE localOfficeArtFOPTE2 = new OfficeArtFOPTE();
      localOfficeArtFOPTE2.readHeader(paramPoiDocumentStream);
      this._options.put(localOfficeArtFOPTE2.getOpid(), localOfficeArtFOPTE2);
      l += localOfficeArtFOPTE2.getComplexSize();
    }
    boolean bool = true;
    if (paramPoiDocumentStream.remaining() - l <= 0L)
      bool = false;
    for (int k = 0; k < this._options.size(); ++k)
    {
      OfficeArtFOPTE localOfficeArtFOPTE1 = this._options.valueAt(k);
      localOfficeArtFOPTE1.readComplexPart(paramPoiDocumentStream, bool);
    }
    if (!paramPoiDocumentStream.isAtEnd())
      paramPoiDocumentStream.seek(IOLEDataStream.SeekType.current, paramPoiDocumentStream.remaining());
  }

  public String toString(String paramString)
  {
    String str = System.getProperty("line.separator");
    String localObject = super.toString(paramString);
    String str2 = paramString + " ";
    for (int i = 0; ; ++i)
    {
      if (i >= this._options.size())
        return localObject;
      localObject = localObject + str2 + this._options.valueAt(i).toString() + str;
    }
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    for (int i = 0; i < this._options.size(); ++i)
    {
      OfficeArtFOPTE localOfficeArtFOPTE = this._options.valueAt(i);
      localOfficeArtFOPTE.writeHeader(paramOLEOutputStream2);
    }
    for (int j = 0; j < this._options.size(); ++j)
    {
      OfficeArtFOPTE localObject = this._options.valueAt(j);
      localObject.writeComplexPart(paramOLEOutputStream2);
    }
  }
}
