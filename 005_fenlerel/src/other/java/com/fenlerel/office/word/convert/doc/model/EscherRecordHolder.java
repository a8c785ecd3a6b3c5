/*
 * Holds the drawing-group container and up to two per-drawing containers of a document's drawing
 * data, read from the data and table streams and written back to them. The stream constructor
 * reads the group container first, then a run of flag-prefixed drawing entries, each tagged with
 * its slot index, and then a closing flag. write emits the group container, then each present
 * drawing prefixed with its index byte, and returns the number of bytes it counted.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDgContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDggContainer;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class EscherRecordHolder implements Serializable
{
    private static final long serialVersionUID = 7005782112751570468L;

    /**
     * Two slots, indexed by the byte tag read from the stream; a slot stays null when no entry
     * names it.
     */
    protected OfficeArtDgContainer [] _drawings;
    
    protected OfficeArtDggContainer _drawingGroupData;

    /**
     * The given array is kept as is, so it must have at least two slots, because write reads
     * indexes 0 and 1.
     */
    public EscherRecordHolder(OfficeArtDggContainer drawingGroupData, OfficeArtDgContainer[] drawings)
    {
        _drawings = new OfficeArtDgContainer [2];
        _drawingGroupData = drawingGroupData;
        _drawings = drawings;
    }

    public EscherRecordHolder(DocumentStream dataStream, DocumentStream tableStream)
    {
        _drawings = new OfficeArtDgContainer [2];
        _drawingGroupData = OfficeArtDggContainer.readContainer(dataStream, tableStream);
        boolean fLast = false;
        // Each pass reads a flag: false means an index byte and a drawing container follow, true
        // ends the list. An index outside 0..1 stops the loop early.
        do {
            fLast = dataStream.readBoolean();
            if(!fLast){             
                byte dg = dataStream.readByte();               
                if (dg >= 0 && dg < _drawings.length) {
                	assert _drawings[dg] == null;
                	_drawings[dg] = OfficeArtDgContainer.readContainer(dataStream);
                }
                else
                {
                	assert(false);
                	break;
                }
            }
            
        }while(!fLast);     
        
        // This trailing flag is read whether the loop ended on a true flag or stopped early.
        boolean fClosed = dataStream.readBoolean();
        assert fClosed;
    }

    /**
     * Returns the group's total size plus, for each present drawing, one index byte and its total
     * size; for example, a group of 120 with only slot 0 at 300 gives 120 + 1 + 300 = 421.
     */
    public int write(OLEOutputStream2 dataStream, OLEOutputStream2 tableStream)
    {
        _drawingGroupData.writeHeader(dataStream);
        _drawingGroupData.writeChildren(dataStream, tableStream);
        int result = _drawingGroupData.getTotalSize();

        if (_drawings[0] != null) {
            dataStream.writeByte((byte) 0);
            _drawings[0].writeHeader(dataStream);
            _drawings[0].write(dataStream);
            result += 1 + _drawings[0].getTotalSize();
        }

        if (_drawings[1] != null) {
            dataStream.writeByte((byte) 1);
            _drawings[1].writeHeader(dataStream);
            _drawings[1].write(dataStream);
            result += 1 + _drawings[1].getTotalSize();
        }
        
        return result;
    }

    public int getGroupSize()
    {
        // Zero when no group container is held.
        return _drawingGroupData != null ? _drawingGroupData.getIdClusterCount() : 0;
    }
    
    public OfficeArtDgContainer[] getDrawings()
    {
        // Returns the internal array itself, so changes the caller makes reach this holder and
        // write.
        return _drawings;
    }
    
    public OfficeArtDggContainer getDrawingGroupData()
    {
        return _drawingGroupData;
    }
}
