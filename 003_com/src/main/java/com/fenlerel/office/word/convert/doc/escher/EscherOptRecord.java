/*
 * Holds a property table record. The header's instance is the number of properties, and the data
 * is every property's fixed entry followed by their complex parts in the same order. Entries live
 * in a sparse array keyed by property id, so a later entry with an id already present replaces the
 * earlier one. readData and writeData both walk that array in index order, and addOption keeps the
 * header's count and size in step with additions.
 */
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

  public EscherOptRecord(EscherHeader header)
  {
    super(header);
  }

  public void addOption(OfficeArtFOPTE option)
  {
    // Only a new id raises the instance count and the header size; replacing an existing id leaves
    // both unchanged even if the new entry's size differs.
    if (this._options.get(option.getOpid()) == null)
    {
      this._header.setInstance((short)(1 + this._header.getInstance()));
      this._header.setSize(option.getSize() + this._header.getSize());
    }
    this._options.put(option.getOpid(), option);
  }

  public int getDataSize()
  {
    int i = 0;
    for (int j = 0; j < this._options.size(); ++j)
      i += this._options.valueAt(j).getSize();
    return i;
  }

  public OfficeArtFOPTE getOption(int opid)
  {
    return this._options.get(opid);
  }

  public void readData(PoiDocumentStream stream)
    throws EOFStreamException
  {
    long complexSize = 0L;
    // The loop runs once per counted property; duplicate ids collapse into one entry, so fewer
    // entries than the count may remain.
    for (int i = 0; i < this._header.getInstance(); ++i)
    {
      OfficeArtFOPTE option = new OfficeArtFOPTE();
      option.readHeader(stream);
      this._options.put(option.getOpid(), option);
      complexSize += option.getComplexSize();
    }
    // This flag tells each entry whether complex bytes are present; it is false when the bytes
    // left do not exceed the summed complex sizes.
    boolean hasComplexData = true;
    if (stream.remaining() - complexSize <= 0L)
      hasComplexData = false;
    for (int k = 0; k < this._options.size(); ++k)
    {
      OfficeArtFOPTE option = this._options.valueAt(k);
      option.readComplexPart(stream, hasComplexData);
    }
    // Leftover bytes are skipped so the stream ends where the enclosing container expects.
    if (!stream.isAtEnd())
      stream.seek(IOLEDataStream.SeekType.current, stream.remaining());
  }

  public String toString(String indent)
  {
    String newLine = System.getProperty("line.separator");
    String text = super.toString(indent);
    // Each option appears on its own line, one space deeper than the record line.
    String optionIndent = indent + " ";
    for (int i = 0; ; ++i)
    {
      if (i >= this._options.size())
        return text;
      text = text + optionIndent + this._options.valueAt(i).toString() + newLine;
    }
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    // All fixed entries are written before any complex part, which is the layout readData expects.
    for (int i = 0; i < this._options.size(); ++i)
    {
      OfficeArtFOPTE option = this._options.valueAt(i);
      option.writeHeader(out);
    }
    for (int j = 0; j < this._options.size(); ++j)
    {
      OfficeArtFOPTE option = this._options.valueAt(j);
      option.writeComplexPart(out);
    }
  }
}
