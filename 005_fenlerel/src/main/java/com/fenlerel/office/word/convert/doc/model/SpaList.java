/*
 * An ItemList of shape anchor records, each of the fixed size given by SPA.getSize. Reading builds
 * each item with the SPA stream constructor, and writing casts each stored item to SPA and calls
 * its write method. addData simply forwards to addItem.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class SpaList extends ItemList
{
    public SpaList()
    {
    }

    public SpaList(PoiDocumentStream data, int plcfSize) throws EOFStreamException
    {
        super(data, plcfSize);
    }

    @Override
    public int getDataSize()
    {
        return SPA.getSize();
    }

    @Override
    protected Object readItem(PoiDocumentStream data) throws EOFStreamException
    {
        return createSpa(data);
    }

    /**
     * An overridable hook for building each record read from the stream.
     */
    protected SPA createSpa(PoiDocumentStream data) throws EOFStreamException
    {
        return new SPA(data);
    }

    @Override
    protected int writeItem(OLEOutputStream2 output, Object record) throws IOException
    {
        return writeSpa(output, (SPA)record);
    }

    protected int writeSpa(OLEOutputStream2 output, SPA spa) throws IOException
    {
        return spa.write(output);
    }

    /** Appends a shape anchor (same as addItem). */
    public void addData(SPA spa)
    {
        addItem(spa);
    }
}
