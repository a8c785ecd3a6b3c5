package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

/**
 * A PLC: n + 1 ascending character (or stream) positions, with n entries of getDataSize bytes
 * each after them (read by subclasses). A cursor walks it along the text.
 */
public class CountedRecord 
{
	IntArrayList indices;
	/** used internally to keep track of the current item. */
    int cursor;

    public CountedRecord()
    {
        cursor = 0;
        indices = new IntArrayList();
    }

    public CountedRecord(PoiDocumentStream word6file, int lcb) throws EOFStreamException
    {
        cursor = 0;

        final int len = (lcb - 4) / (4 + getDataSize());
        final int count = Math.max(len + 1, 0);

        indices = new IntArrayList();

        for (int i = 0; i < count; ++i)
        {
            indices.add(word6file.getInt());
        }
    }
    
    public int write(OLEOutputStream2 oleout) throws IOException
    {
    	for (int i = 0; i < indices.size(); i ++)
    	{
    		oleout.writeDword(indices.get(i));
    	}
    	
    	return indices.size() * 4;
    }

    public int getDataSize()
    {
        return 0;
    }

    /**
     * Returns the offset stored under given index. The list
     * holds one offset more than there are items; the end
     * offset of an item is stored under its index + 1.
     */
    public int getPosition(int index)
    {
        return indices.get(index);
    }

    /**
     * Returns offset stored after the last item.
     */
    public int getLastIndex()
    {
        return indices.get(indices.size() - 1);
    }

    /**
     * Moves the cursor to the specified byte offset.
     */
    public void seek(int offset)
    {
        cursor = 1;
        while (cursor < indices.size()
                && indices.get(cursor) <= offset)
            ++cursor;
    }

    public boolean isAt(int offset)
    {
        return indices.get(cursor - 1) == offset;
    }

    public void advanceTo(int offset)
    {
        while (cursor < indices.size() - 1
                && indices.get(cursor) <= offset)
            ++cursor;
    }

    public void advanceToLast(int offset)
    {
        while (cursor < indices.size() - 1
                && indices.get(cursor) <= offset)
            if (indices.get(++cursor) == offset)
                break;
    }

    public int getCurrentIndex()
    {
        return cursor - 1;
    }

    public int getLength()
    {
        return indices.size() - 1;
    }

    public void addPosition(int offset)
    {
        indices.add(offset);
    }

}
