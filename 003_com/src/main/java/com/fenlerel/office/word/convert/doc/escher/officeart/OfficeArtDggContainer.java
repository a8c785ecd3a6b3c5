/*
 * Represents the drawing group container: it parses its children, keeping direct references to the
 * FDGG block and the blip store, and exposes the maximum shape ID and indexed access to blip store
 * entries. read confines the stream to the container's declared size during readData. The data
 * stream given to the constructor is handed to the blip store so its entries can fetch blips by
 * offset. On output, writeChildren routes the blip store through its two-stream writer, so blip
 * bytes go to the second stream while other children are written inline.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.escher.BlipStoreEntry;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.util.Iterator;

public class OfficeArtDggContainer extends EscherContainerRecord
{
    public final static short RECORD_ID = (short) 0xF000;
    private static final long serialVersionUID = 1353025587247599917L;

    protected OfficeArtFDGGBlock _dggBlock;
    protected OfficeArtBStoreContainer _bStore;
    // needed when deserializing
    protected transient PoiDocumentStream dataStream;

    public OfficeArtDggContainer()
    {
        super(new EscherHeader((byte) 0xf, (short) 0, RECORD_ID, 0));
    }


    public OfficeArtDggContainer(EscherHeader hdr, PoiDocumentStream dataStream)
    {
        super(hdr);
        assert (hdr.getRecordId() == RECORD_ID);
        assert (dataStream != null);
        this.dataStream = dataStream;
    }
    
    /**
     * read a OfficeArtDggContainer structure from the inputstream
     * @param in - OfficeArtDggContainer structure starts from
     *             the current pos of the root Entry of the inputstream
     */
    public static OfficeArtDggContainer read(PoiDocumentStream in, PoiDocumentStream dataStream) throws EOFStreamException
    {
        EscherHeader h = new EscherHeader(in);
        // Limits reading to this container's bytes, e.g. position 0 with size 500 gives a limit of
        // 500; the old limit comes back so the finally block can restore it.
        long oldSize = in.setLength(in.position() + h.getSize());

        OfficeArtDggContainer res = null;
        try
        {
            res = new OfficeArtDggContainer(h, dataStream);
            res.readData(in);   // may throw EOFException at the end of the stream
            assert (in.isAtEnd());
        }
        finally
        {
            in.setLength(oldSize);
        }
        
        return res;
    }
    
    /**
     * adds new childRecord
     */
    public void addChildRecord(EscherRecord childRecord)
    {
        // make sure that only the correct type of child records are added
        switch (childRecord.getRecordId())
        {
            // Each accepted child adds its full record size to the header; the FDGG block and blip
            // store are also remembered for getMaxShapeId, getBlip and writeChildren, and any
            // other id is not added.
            case (short) 0xF006: // OfficeArtFDGGBlock
               _dggBlock = (OfficeArtFDGGBlock) childRecord;
               _childs.add(childRecord);
               _header.setSize(_header.getSize() + childRecord.getRecordSize());
               break;

            case OfficeArtBStoreContainer.RECORD_ID:
               _bStore = (OfficeArtBStoreContainer) childRecord;
               _childs.add(childRecord);
                _header.setSize(_header.getSize() + childRecord.getRecordSize());
               break;

            case (short) 0xF00B: // OfficeArtFOPT
            case (short) 0xF11A: // OfficeArtColorMRUContainer
            case (short) 0xF11E: // OfficeArtSplitMenuColorContainer
            case (short) 0xF122: // OfficeArtTertiaryFOPT
                _childs.add(childRecord);
               _header.setSize(_header.getSize() + childRecord.getRecordSize());
                break;

            default:
               assert (false);
               break;
        } // switch
    }
    
    public void writeChildren(OLEOutputStream2 dd, OLEOutputStream2 bs) throws IOException
    {
        Iterator iterChilds = _childs.iterator();
        EscherRecord er;
        while (iterChilds.hasNext())
        {
            er = (EscherRecord) iterChilds.next();
            er.writeHeader(dd);
            // Identity comparison picks out the remembered blip store; its header is already
            // written, so only its children follow.
            if (er == _bStore)
                _bStore.writeChildren(dd, bs);
            else
                er.writeData(dd);
        }
    }


    protected EscherRecord createChildRecord(EscherHeader hdr)
    {
        EscherRecord er = null;

        switch (hdr.getRecordId())
        {
            case (short) 0xF006:
                _dggBlock = new OfficeArtFDGGBlock(hdr);
                er = _dggBlock;
                break;

            case (short) 0xF11A:
                er = new OfficeArtColorMRUContainer(hdr);
                break;

            case (short) 0xF11E:
                er = new OfficeArtSplitMenuColorContainer(hdr);
                break;

            case OfficeArtBStoreContainer.RECORD_ID:
                // The blip store receives the data stream so its FBSE children can read blip bytes
                // from it.
                _bStore = new OfficeArtBStoreContainer(hdr, dataStream);
                er = _bStore;
                break;

            case (short) 0xF00B:
                er = new OfficeArtFOPT(hdr);
                break;

            case (short) 0xF122:
                er = new OfficeArtTertiaryFOPT(hdr);
                break;

            default:
                assert (false);
                break;
        } // switch

        // Any id without a case here falls back to the inherited factory.
        return (er != null) ? er : super.createChildRecord(hdr);
    }

    
    public int getMaxShapeId()
    {
        // Without an FDGG block the maximum shape ID is reported as 0.
        return (_dggBlock != null) ? _dggBlock.getMaxShapeId() : 0;
    }
    
    /**
     * @param i index of the child in the blip store
     * @return the blip store entry at that index, or null if there is none
     */
    public BlipStoreEntry getBlip(int i)
    {
        if (_bStore != null)
        {
            // A child of another type at index i yields null rather than a failed cast.
            EscherRecord r = _bStore.getChild(i);
            if (r instanceof BlipStoreEntry)
                return (BlipStoreEntry) r;
        }
        return null;
    }
 
}
