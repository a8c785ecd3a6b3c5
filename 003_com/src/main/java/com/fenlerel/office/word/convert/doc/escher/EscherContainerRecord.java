/*
 * Container record whose data is a run of child records. readData loops until the stream ends: it
 * reads each child header, clamps its size, narrows the stream to that child and hands it to the
 * record made by createChildRecord. getDataSize sums the children's full sizes, and writeData
 * writes each child's header and then its data, in the order read. toString prints the tree with
 * growing indents.
 */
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

  public EscherContainerRecord(EscherHeader header)
  {
    super(header);
  }

  /**
   * Subclasses can override this factory; here the header's container flag alone chooses between a
   * nested container and a raw-byte record.
   */
  protected EscherRecord createChildRecord(EscherHeader header)
  {
    if (header.isContainer())
      return new EscherUnknownContainerRecord(header);
    return new EscherUnknownRecord(header);
  }

  public EscherRecord getChild(int index)
  {
    return this._childs.get(index);
  }

  public int getChildCount()
  {
    return this._childs.size();
  }

  public int getDataSize()
  {
    // For example, children with 16 and 10 data bytes give 24 + 18 = 42, since each counts its
    // 8-byte header.
    int i = 0;
    Iterator iterator = this._childs.iterator();
    while (iterator.hasNext())
      i += ((EscherRecord)iterator.next()).getRecordSize();
    return i;
  }

  public void readData(PoiDocumentStream stream)
    throws EOFStreamException
  {
    while (!stream.isAtEnd())
    {
      EscherHeader childHeader = new EscherHeader(stream);
      // a child record never extends past the data that remains in the stream
      long remaining = stream.remaining();
      // For example, a size of 50 with 20 bytes left becomes 20, and so does any negative size.
      if ((childHeader._size < 0) || (childHeader._size > remaining))
        childHeader.setSize((int)remaining);
      // limit the stream to the child record while it is read
      long start = stream.position();
      long end = start + childHeader._size;
      // setLength returns the former length, which the finally block restores so the loop resumes
      // within this container's range even when a child read throws.
      long previousLength = stream.setLength(end);
      try
      {
        EscherRecord child = createChildRecord(childHeader);
        child.readData(stream);
        this._childs.add(child);
      }
      finally
      {
        assert (stream.isAtEnd());
        stream.setLength(previousLength);
      }
    }
  }

  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    String newLine = System.getProperty("line.separator");
    StringBuffer buffer = new StringBuffer();
    if (this._childs.size() > 0)
    {
      // Each child line is prefixed with "Child i : " and indented three spaces deeper than this
      // container.
      String childIndent = indent + "   ";
      int i = 0;
      Iterator iterator = this._childs.iterator();
      while (iterator.hasNext())
      {
        EscherRecord child = (EscherRecord)iterator.next();
        buffer.append(childIndent + "Child " + i + " : ");
        buffer.append(child.toString(childIndent));
        ++i;
      }
    }
    return indent + getClass().getSimpleName() + ":" + newLine + buffer.toString();
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    Iterator iterator = this._childs.iterator();
    while (iterator.hasNext())
    {
      EscherRecord child = (EscherRecord)iterator.next();
      child.writeHeader(out);
      child.writeData(out);
    }
  }
}
