/*
 * Holds blip store entries (OfficeArtFBSE records and raw blip records) and keeps the header size
 * and instance in step as entries are added. On read, createChildRecord passes the shared data
 * stream to each FBSE so it can later fetch its blip by offset. On write, writeChildren sends
 * entry headers and bodies to one stream and lets each FBSE append its blip bytes to a second one.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherBlipFactory;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.util.Iterator;

public class OfficeArtBStoreContainer extends EscherContainerRecord
{
    public final static short RECORD_ID = (short) 0xf001;
    private static final long serialVersionUID = -4406672278185490391L;

    // needed when deserializing
    protected transient PoiDocumentStream dataStream;


    public OfficeArtBStoreContainer()
    {
        super(new EscherHeader((byte) 0xf, (short) 0, RECORD_ID, 0));
    }


    public OfficeArtBStoreContainer(EscherHeader hdr, PoiDocumentStream dataStream)
    {
        super(hdr);
        assert (dataStream != null);
        this.dataStream = dataStream;
    }


    /**
     * Only FBSE or blip ids are kept; each kept record adds its full record size to the header and
     * raises the instance by one, so the instance counts entries, e.g. three added entries give
     * instance 3.
     */
    public void addStoreRecord(EscherRecord record)
    {
        // make sure that only the correct type of child records are added
        short rid = record.getRecordId();

        // blip record ids lie in the range 0xF018..0xF117
        if ((rid == OfficeArtFBSE.RECORD_ID) ||
            ((rid >= (short) 0xF018) && (rid <= (short) 0xF117)))
        {
            _childs.add(record);
           _header.setSize(_header.getSize() + record.getRecordSize());
            _header.setInstance((short) (_header.getInstance() + 1));
        }
        else
            assert (false);
    }


    /**
     * Every child's header goes to dd first; an FBSE then writes its body through writeWithBlip,
     * which may put blip bytes in bs, while a raw blip writes its body straight into dd.
     */
    public void writeChildren(OLEOutputStream2 dd, OLEOutputStream2 bs) throws IOException
    {
        Iterator iterChilds = _childs.iterator();
        EscherRecord er;

        while (iterChilds.hasNext())
        {
            er = (EscherRecord) iterChilds.next();
            er.writeHeader(dd);
            if (er instanceof OfficeArtFBSE)
                ((OfficeArtFBSE) er).writeWithBlip(dd, bs);
            else if (er instanceof EscherBlipRecord)
                ((EscherBlipRecord) er).writeData(dd);
        }
    }


    protected EscherRecord createChildRecord(EscherHeader hdr)
    {
        EscherRecord er = null;
        short rid = hdr.getRecordId();

        if (rid == OfficeArtFBSE.RECORD_ID)
            er = new OfficeArtFBSE(hdr, dataStream);
        else if ((rid >= (short) 0xF018) && (rid <= (short) 0xF117))
            er = EscherBlipFactory.createRecord(hdr);
        else
        {
            assert (false);
            er = super.createChildRecord(hdr);
        }

        return er;
    }
}
