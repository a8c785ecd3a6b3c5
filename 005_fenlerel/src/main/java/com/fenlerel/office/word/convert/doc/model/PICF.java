/*
 * Holds a picture header and moves it between the document stream and an OLE output stream. read
 * and write handle the same fields in the same order (total length, header size, the MFPF, a
 * 14-byte shape block, the PICMID and a property count), so the two methods must change together.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class PICF implements Serializable
{
    private static final long serialVersionUID = -4392876153847078342L;

    /**
     * Total length of the picture data including this header; PICFAndOfficeArtData.read subtracts
     * _cbHeader from it to size the picture that follows.
     */
    public int _lcb; 
    public MFPF _mfpf;
    public PICF_Shape _innerHeader; 
    public PICMID _picmid; 
    public short _cProps; 
    public short _cbHeader; 
    
    public PICF(int lcb, MFPF mfpf, PICMID picmid, short cProps)
    {
        _lcb = lcb;
        // Header size written out for pictures built in memory.
        _cbHeader = 0x44;
        _mfpf = mfpf;
        _innerHeader = new PICF_Shape();
        _picmid = picmid;
        _cProps = cProps;
    }
    
    /**
     * Leaves the numeric fields at zero for read to fill, and creates the nested parts so read can
     * delegate to them.
     */
    public PICF()
    {
        _mfpf = new MFPF();
        _innerHeader = new PICF_Shape();
        _picmid = new PICMID();
    }
    
    void read(IOLEDataStream word6file) throws EOFStreamException
    {
        _lcb = word6file.getInt();
        _cbHeader = word6file.getShort();
        _mfpf.read(word6file);
        _innerHeader.read(word6file);
        _picmid.read(word6file);
        _cProps = word6file.getShort();
    }
    
    void write(OLEOutputStream2 oleout) throws IOException
    {
        oleout.writeDword(_lcb);
        oleout.writeShort(_cbHeader);
        _mfpf.write(oleout);
        _innerHeader.write(oleout);
        _picmid.write(oleout);
        oleout.writeShort(_cProps);
    }
    
}
