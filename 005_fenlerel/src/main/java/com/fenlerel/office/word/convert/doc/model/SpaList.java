package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

/**
 * List of SPA records. The record size and its serialization come from SPA.
 */
public class SpaList extends ItemList
{
    public SpaList()
    {
    }

    public SpaList(DocumentStream data, int plcfSize)
    {
        super(data, plcfSize);
    }

    @Override
    public int getDataSize()
    {
        return SPA.getSize();
    }

    @Override
    protected Object readItem(DocumentStream data)
    {
        return createSpa(data);
    }

    protected SPA createSpa(DocumentStream data)
    {
        SPA spa = new SPA(data);
        return spa;
    }

    @Override
    protected int writeItem(OLEOutputStream2 output, Object record)
    {
        // The record must be an SPA, otherwise the cast throws ClassCastException.
        return writeSpa(output, (SPA)record);
    }

    protected int writeSpa(OLEOutputStream2 output, SPA spa)
    {
        return spa.write(output);
    }
}
