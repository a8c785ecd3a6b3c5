package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

/**
 * For a list built with the default constructor, indices always holds one more entry than items.
 * The constructor adds the first offset, and each append adds one offset and one item.
 */
public class PositionList extends ItemList
{
    public PositionList()
    {
        // the position array starts with one entry
        indices.add(0);
    }

    public PositionList(PoiDocumentStream data, int plcfSize) throws EOFStreamException
    {
        super(data, plcfSize);
    }

    @Override
    public int getDataSize()
    {
        return PositionEntry.getSize();
    }

    @Override
    protected Object readItem(PoiDocumentStream data) throws EOFStreamException
    {
        return createEntry(data);
    }

    protected PositionEntry createEntry(PoiDocumentStream data) throws EOFStreamException
    {
        return new PositionEntry(data);
    }

    @Override
    protected int writeItem(OLEOutputStream2 output, Object record) throws IOException
    {
        return writeEntry(output, (PositionEntry)record);
    }

    protected int writeEntry(OLEOutputStream2 output, PositionEntry e) throws IOException
    {
        return e.write(output);
    }

    public void append(int fileOffset, int contentPosition)
    {
        // The new offset becomes the last boundary, which setLastPosition can overwrite later.
        indices.add(fileOffset);

        PositionEntry entry = new PositionEntry(contentPosition);
        items.add(entry);
    }

    public void setLastPosition(int cp)
    {
        // This overwrites the last boundary. indices must not be empty, which the default
        // constructor guarantees.
        int index = indices.size() - 1;
        indices.set(index, cp);
    }
}
