/*
 * Represents a drawing container: it parses its children, remembers the shape group container
 * among them, and after reading fills a map from shape IDs to blip indexes. The static read limits
 * the stream to the container's declared size around readData, so the inherited child loop covers
 * only this container's bytes, then restores the earlier limit. addChildRecord is the building
 * path, adding each accepted child's size to the header so the written size stays correct.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.util.SerializableSparseIntArray;

public class OfficeArtDgContainer extends EscherContainerRecord
{
    public final static short RECORD_ID = (short) 0xf002;
    private static final long serialVersionUID = 256476955024056740L;

    protected OfficeArtSpgrContainer _spgrContainer;
    protected SerializableSparseIntArray _shapeToBlipID = new SerializableSparseIntArray();


    public OfficeArtDgContainer()
    {
        super(new EscherHeader((byte) 0xf, (short) 0, RECORD_ID, 0));
    }


    public OfficeArtDgContainer(EscherHeader hdr)
    {
        super(hdr);
        assert (hdr.getRecordId() == RECORD_ID);
    }


    /**
     * read a OfficeArtDgContainer structure from the inputstream
     * @param in - OfficeArtDgContainer structure starts from the current pos of the inputstream
     */
    public static OfficeArtDgContainer read(PoiDocumentStream in) throws EOFStreamException
    {
        EscherHeader h = new EscherHeader(in);
        // Caps the stream at the current position plus the header's size and keeps the old limit;
        // e.g. at position 100 with size 40 the limit becomes 140.
        long oldSize = in.setLength(in.position() + h.getSize());

        OfficeArtDgContainer res = null;
        try
        {
            res = new OfficeArtDgContainer(h);
            res.readData(in); // may throw EOFException at the end of the stream
            assert (in.isAtEnd());
        }
        finally
        {
            // Restores the caller's limit even when reading throws, so the outer stream can go on
            // past this container.
            in.setLength(oldSize);
        }

        return res;
    }


    /**
     * Accepted ids add their full record size to the header; any other id is not added and leaves
     * the size unchanged, asserting only when assertions are enabled.
     */
    public void addChildRecord(EscherRecord childRecord)
    {
        // make sure that only the correct type of child records are added
        switch (childRecord.getRecordId())
        {
            case OfficeArtFDG.RECORD_ID:
            case (short) 0xF004: // OfficeArtSpContainer
            case (short) 0xF118: // OfficeArtFRITContainer
            case (short) 0xF005: // OfficeArtSolverContainer
                _childs.add(childRecord);
               _header.setSize(_header.getSize() + childRecord.getRecordSize());
                break;

            case (short) 0xF003: // OfficeArtSpgrContainer
                _spgrContainer = (OfficeArtSpgrContainer) childRecord;
                _childs.add(childRecord);
               _header.setSize(_header.getSize() + childRecord.getRecordSize());
                break;

            default:
                assert (false);
                break;
        } // switch
    }


    protected EscherRecord createChildRecord(EscherHeader hdr)
    {
        EscherRecord rec = null;

        switch (hdr.getRecordId())
        {
            case OfficeArtFDG.RECORD_ID:
                rec = new OfficeArtFDG(hdr);
                break;

            case (short) 0xF004:
                rec = new OfficeArtSpContainer(hdr);
                break;

            case (short) 0xF118:
                rec = new OfficeArtFRITContainer(hdr);
                break;

            case (short) 0xF005:
                rec = new OfficeArtSolverContainer(hdr);
                break;

            case (short) 0xF003:
                // The group container is stored as well as returned so mapShapesToBlips can reach
                // it after reading; a later 0xF003 child replaces an earlier one.
                rec = _spgrContainer = new OfficeArtSpgrContainer(hdr);
                break;

            default:
                assert (false);
                break;
        } // switch

        // Ids without a case still get a record from the inherited factory.
        return (rec != null) ? rec : super.createChildRecord(hdr);
    }

    /**
     * @return OfficeArtSpgrContainer
     */
    public OfficeArtSpgrContainer getSpgrContainer()
    {
        return _spgrContainer;
    }

    /**
     * maps the shape IDs of the group container's children to their Blip indexes
     */
    private void mapShapesToBlips()
    {
        // Only direct children of the group container are scanned; a shape or nested group is
        // mapped only when neither its blip index nor its shape ID is -1.
        if (_spgrContainer != null)
            for (int i = 0; i < _spgrContainer.getChildCount(); i++) 
            {
                EscherRecord r = _spgrContainer.getChild(i);
                if (r instanceof OfficeArtSpContainer) 
                {
                    int blipIndex = ((OfficeArtSpContainer) r).getBlipIndex();
                    if (blipIndex != -1) 
                    {
                        int shapeID = ((OfficeArtSpContainer) r).getShapeId();
                        if (shapeID != -1)
                            _shapeToBlipID.put(shapeID, blipIndex);
                    }
                } 
                else if (r instanceof OfficeArtSpgrContainer) 
                {
                    int blipIndex = ((OfficeArtSpgrContainer) r).getBlipIndex();
                    if (blipIndex != -1) 
                    {
                        int shapeID = ((OfficeArtSpgrContainer) r).getShapeId();
                        if (shapeID != -1)
                            _shapeToBlipID.put(shapeID, blipIndex);
                    }
                }
            }
    }
    

    @Override
    public void readData(PoiDocumentStream in) throws EOFStreamException
    {
        // Children must be built first, because the map is filled from the group container that
        // the child loop sets.
        super.readData(in);
        mapShapesToBlips();
    }


}
