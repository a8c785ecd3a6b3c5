/*
 * Holds a drawing record of two ints, the shape count and a last shape id, with a fixed 8-byte
 * body. It is built either from values for writing, or from a header and then filled by read,
 * which takes the two ints in the order write emits them.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtFDG extends EscherRecord {

    public static final short RECORD_ID = (short) 0xF008;
    
    protected int _numShapes;
    protected int _lastMSOSPID;

    public OfficeArtFDG(int count, int msospid) {
        // The header is created with body size 8, matching getDataSize.
        super(new EscherHeader((short)0xFFE, RECORD_ID, 8));
        _numShapes = count;
        _lastMSOSPID = msospid;
    }

    public OfficeArtFDG(EscherHeader header) {
        super(header);
    }
    
    @Override
    public int getDataSize() {
        return 8;
    }
    
    @Override
    public void read(DocumentStream stream) {
        // Same order as write: shape count first, then the last shape id.
        _numShapes = stream.getInt();
        _lastMSOSPID = stream.getInt();
        assert(stream.readBoolean());
    }
    
    @Override
    public void write(OLEOutputStream2 os) {
        os.writeInt(_numShapes);
        os.writeInt(_lastMSOSPID);
    }
    
    @Override
    public String toString(String padding) {
        String newLine = System.getProperty("line.separator");
        String result = super.toString(padding);
        String newPadding = padding + " ";
        result +=
            newPadding + "_numShapes: " + _numShapes + newLine +
            newPadding + "_lastMSOSPID: " + _lastMSOSPID + newLine;
        return result;
    }
    
    private static final long serialVersionUID = 2828432794081902078L;

}
