/*
 * Holds a typed list of records whose count comes from a counted header. The reading constructor
 * lets the CountedRecord base consume the header first, then calls the subclass's readItem once
 * per counted entry, so the stream must already sit at the header. write mirrors this: it writes
 * the header through the base, then calls writeItem for each item, adding up the byte counts each
 * call reports.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.ArrayList;

public abstract class ItemList<T> extends CountedRecord
{
    /**
     * Filled in stream order, so index i is the i-th record after the header.
     */
    ArrayList<T> items;

    public ItemList()
    {
        items = new ArrayList<T>();
    }

    public ItemList(PoiDocumentStream word6file, int lcb) throws EOFStreamException
    {
        super(word6file, lcb);

        final int len = getLength();
        // Presized to the count the base constructor just read.
        items = new ArrayList<T>(len);

        for (int i = 0; i < len; ++i)
            items.add(readItem(word6file));
    }
    
    @Override
    public int write(OLEOutputStream2 oleout) throws IOException
    {
        // The header's byte count starts the running total.
        int len = super.write(oleout);
        
        for (int i = 0; i < getLength(); ++i)
        {
            len += writeItem(oleout, items.get(i));
        }
        
        return len;
    }

    protected abstract T readItem(PoiDocumentStream word6file) throws EOFStreamException;
    protected abstract int writeItem(OLEOutputStream2 oleout, T item) throws IOException;

    public T getEntryAt(int offset)
    {
        // Looks at the entry just before the base's cursor and returns its item only when the
        // index recorded there equals offset; otherwise null.
        return indices.get(cursor - 1) == offset
            ? items.get(cursor - 1)
            : null;
    }

    public T getEntry(int index)
    {
        return items.get(index);
    }

    public void setItem(int index, T item)
    {
        // Replaces an existing slot only; appending goes through addItem.
        assert(index < items.size());
        items.set(index, item);        
    }

    public void addItem(T item)
    {
        items.add(item);
    }

    public int getCount()
    {
        return items.size();
    }

}
