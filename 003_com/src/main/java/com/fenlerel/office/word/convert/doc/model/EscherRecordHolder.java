/*
 * Holds one drawing-group container and up to two drawing containers, which it reads from the
 * table stream or writes back to it. The group container also gets the data stream. The stream
 * constructor reads the group container first. It then reads a run of drawings, each prefixed by a
 * one-byte slot id of 0 or 1. writeDrawings writes the same layout and returns the number of bytes
 * it wrote. getDrawings returns the internal array itself, so changes made through it reach the
 * next write.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDgContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDggContainer;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

// This class is responsible for reading and writing drawings
// and drawing group
public class EscherRecordHolder implements Serializable
{
    private static final long serialVersionUID = 7005782112751570468L;
    
    protected OfficeArtDggContainer _drawingGroupData;    
    /**
     * Two slots, indexed by the id byte that comes before each drawing in the table stream; the
     * first constructor replaces this array with the caller's.
     */
    protected OfficeArtDgContainer[] _drawings = new OfficeArtDgContainer[2];
    
    
    public EscherRecordHolder(OfficeArtDggContainer dgg, OfficeArtDgContainer[] dg)
    {
        _drawingGroupData = dgg;
        _drawings = dg;
    }
    
    public EscherRecordHolder(PoiDocumentStream tableStream, PoiDocumentStream dataStream) throws EOFStreamException
    {        
        _drawingGroupData = OfficeArtDggContainer.read(tableStream, dataStream);
      
        // Reading stops at the end of the stream or at the first id byte outside 0..1, which
        // leaves any bytes after it unread; the byte is signed, so raw values of 128 and above
        // read as negative and also stop the loop.
        while (!tableStream.isAtEnd())
        {
            byte id = tableStream.readByte();
            if (id >= 0 && id <= 1)
            {
                assert _drawings[id] == null;
                _drawings[id] = OfficeArtDgContainer.read(tableStream);                
            }
            else
            {
                assert false;
                break; // unsupported record type
            }
        }
        assert tableStream.isAtEnd();
    }
    
    
    public int getDrawingGroupSize()
    {
        // Returns the group's maximum shape id, not a byte count, and 0 when no group container is
        // held.
        return _drawingGroupData != null ? _drawingGroupData.getMaxShapeId() : 0;
    }
    
    public OfficeArtDgContainer[] getDrawings()
    {
        return _drawings;
    }
    
    public OfficeArtDggContainer getDrawingGroupData()
    {
        return _drawingGroupData;
    }

  
    /**
     * Requires a non-null group container. The returned size is the group record size plus, for
     * each drawing present, its record size plus 1 for its id byte; for example, a group of 200
     * and drawing 0 of 80 gives 281.
     */
    public int writeDrawings(OLEOutputStream2 tableStream, OLEOutputStream2 dataStream) throws IOException
    { 
        _drawingGroupData.writeHeader(tableStream);
        _drawingGroupData.writeChildren(tableStream, dataStream);
        int dataSize = _drawingGroupData.getRecordSize();
        if (_drawings[0] != null)
        {
            tableStream.writeByte((byte)0);
            _drawings[0].writeHeader(tableStream);
            _drawings[0].writeData(tableStream);
            dataSize += _drawings[0].getRecordSize()+1;
        }
        if (_drawings[1] != null)
        {
            tableStream.writeByte((byte)1);
            _drawings[1].writeHeader(tableStream);
            _drawings[1].writeData(tableStream);
            dataSize += _drawings[1].getRecordSize()+1;
        }        
        return dataSize;
    }

}
