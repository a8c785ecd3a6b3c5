/*
 * Holds a drawing's 8-byte record body: the shape count and the last shape ID assigned, read and
 * written as two 32-bit values in the same order.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class OfficeArtFDG extends EscherRecord
{
    public final static short RECORD_ID = (short) 0xF008;
	private static final long serialVersionUID = 2828432794081902078L;

	protected int _numShapes;
    protected int _lastMSOSPID ;

    public OfficeArtFDG(int numShapes, int maxShapeID)
    {
        // The data size is fixed at 8, matching getDataSize and the two values writeData emits.
        super(new EscherHeader((short) 0xFFE, RECORD_ID, 8));

        _numShapes = numShapes;
        _lastMSOSPID   = maxShapeID;
    }


    public OfficeArtFDG(EscherHeader hdr)
    {
        super(hdr);
    }

    @Override
    public void writeData(OLEOutputStream2 dd) throws IOException
    {
        dd.writeDword(_numShapes);
        dd.writeDword(_lastMSOSPID);
    }

    @Override
    public void readData(PoiDocumentStream in) throws EOFStreamException
    {
        _numShapes = in.getInt();    // Number of shapes
        _lastMSOSPID = in.getInt();    // Last MSOSPID assigned
        // Holds only when the stream's limit sits right after these 8 bytes.
        assert (in.isAtEnd());
    }


    @Override
    public int getDataSize()
    {
        return 8;
    }


    public String toString(String indent)
    {
        final String eol = System.getProperty("line.separator");

        String fdg = super.toString(indent);
        String indentNext = indent + " ";

        // Lists both values one space deeper than the inherited header text.
        fdg += indentNext + "_numShapes: " + _numShapes + eol;
        fdg += indentNext + "_lastMSOSPID: " + _lastMSOSPID + eol;

        return fdg;
    }
}
