package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OffsetList 
{
	IntArrayList offsets;
	/** used internally to keep track of the current item. */
    int cursor;

    public OffsetList()
    {
        cursor = 0;
        offsets = new IntArrayList();
    }

    public OffsetList(PoiDocumentStream word6file, int lcb) throws EOFStreamException
    {
        cursor = 0;

        final int len = (lcb - 4) / (4 + getDataSize());
        final int count = Math.max(len + 1, 0);

        offsets = new IntArrayList();

        for (int i = 0; i < count; ++i)
        {
            offsets.add(word6file.getInt());
        }
    }
    
    public int write(OLEOutputStream2 oleout) throws IOException
    {
    	for (int i = 0; i < offsets.size(); i ++)
    	{
    		oleout.writeDword(offsets.get(i));
    	}
    	
    	return offsets.size() * 4;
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
    public int getOffset(int index)
    {
        return offsets.get(index);
    }

    /**
     * Returns offset stored after the last item.
     */
    public int getLast()
    {
        return offsets.get(offsets.size() - 1);
    }

    /**
     * Moves the cursor to the specified byte offset.
     */
    public void seek(int offset)
    {
        cursor = 1;
        while (cursor < offsets.size()
                && offsets.get(cursor) <= offset)
            ++cursor;
    }

    public boolean isCurrent(int offset)
    {
        return offsets.get(cursor - 1) == offset;
    }

    public void advanceTo(int offset)
    {
        while (cursor < offsets.size() - 1
                && offsets.get(cursor) <= offset)
            ++cursor;
    }

    public void advanceToExact(int offset)
    {
        while (cursor < offsets.size() - 1
                && offsets.get(cursor) <= offset)
            if (offsets.get(++cursor) == offset)
                break;
    }

    public int getCurrentIndex()
    {
        return cursor - 1;
    }

    public int getLength()
    {
        return offsets.size() - 1;
    }

    public void add(int offset)
    {
        offsets.add(offset);
    }

}
