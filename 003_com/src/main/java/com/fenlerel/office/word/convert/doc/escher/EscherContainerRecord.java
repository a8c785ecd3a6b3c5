package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class EscherContainerRecord extends EscherRecord
{
  private static final long serialVersionUID = 6717011546954195625L;
  protected ArrayList<EscherRecord> _childs = new ArrayList();

  public EscherContainerRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
  }

  protected EscherRecord createChildRecord(EscherHeader paramEscherHeader)
  {
    if (paramEscherHeader.isContainer())
      return new EscherUnknownContainerRecord(paramEscherHeader);
    return new EscherUnknownRecord(paramEscherHeader);
  }

  public EscherRecord getChild(int paramInt)
  {
    return this._childs.get(paramInt);
  }

  public int getChildCount()
  {
    return this._childs.size();
  }

  public int getDataSize()
  {
    int i = 0;
    Iterator localIterator = this._childs.iterator();
    while (localIterator.hasNext())
      i += ((EscherRecord)localIterator.next()).getRecordSize();
    return i;
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    while (!paramPoiDocumentStream.isAtEnd())
    {
      EscherHeader localEscherHeader = new EscherHeader(paramPoiDocumentStream);
      // a child record never extends past the data that remains in the stream
      long l0 = paramPoiDocumentStream.remaining();
      if ((localEscherHeader._size < 0) || (localEscherHeader._size > l0))
        localEscherHeader.setSize((int)l0);
      // limit the stream to the child record while it is read
      long l1 = paramPoiDocumentStream.position();
      long l2 = l1 + localEscherHeader._size;
      long l3 = paramPoiDocumentStream.setLength(l2);
      try
      {
        EscherRecord localEscherRecord = createChildRecord(localEscherHeader);
        localEscherRecord.readData(paramPoiDocumentStream);
        this._childs.add(localEscherRecord);
      }
      finally
      {
        assert (paramPoiDocumentStream.isAtEnd());
        paramPoiDocumentStream.setLength(l3);
      }
    }
  }

  public String toString()
  {
    return toString("");
  }

  public String toString(String paramString)
  {
    String str1 = System.getProperty("line.separator");
    StringBuffer localStringBuffer = new StringBuffer();
    if (this._childs.size() > 0)
    {
      String str2 = paramString + "   ";
      int i = 0;
      Iterator localIterator = this._childs.iterator();
      while (localIterator.hasNext())
      {
        EscherRecord localEscherRecord = (EscherRecord)localIterator.next();
        localStringBuffer.append(str2 + "Child " + i + " : ");
        localStringBuffer.append(localEscherRecord.toString(str2));
        ++i;
      }
    }
    return paramString + getClass().getSimpleName() + ":" + str1 + localStringBuffer.toString();
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    Iterator localIterator = this._childs.iterator();
    while (localIterator.hasNext())
    {
      EscherRecord localEscherRecord = (EscherRecord)localIterator.next();
      localEscherRecord.writeHeader(paramOLEOutputStream2);
      localEscherRecord.writeData(paramOLEOutputStream2);
    }
  }
}
