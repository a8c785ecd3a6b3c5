/*
 * Holds a picture's goal size, scaling and four border values. read and write cover a 38-byte
 * layout: four shorts, 10 skipped bytes, four ints and 4 more skipped bytes. Skipped bytes are
 * written back as zeros, so their original values do not survive a round trip.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class PICMID implements Serializable
{
    private static final long serialVersionUID = 1042079241422221464L;

    public short _dxaGoal; 
    public short _dyaGoal; 
    public short _mx; 
    public short _my; 
    public int _brcTop80; 
    public int _brcLeft80; 
    public int _brcBottom80; 
    public int _brcRight80; 
    
    /**
     * Leaves every field zero for read to fill.
     */
    public PICMID()
    {
        
    }
    
    public PICMID(int twipsInCropRectWidth, int twipsInCropRectHeight,
            int percentageScalingX, int percentageScalingY)
    {
        // Each int is narrowed to a short, so values outside -32768..32767 wrap; for example,
        // 40000 becomes -25536.
        _dxaGoal = (short)twipsInCropRectWidth;
        
        _dyaGoal = (short)twipsInCropRectHeight;
        
        _mx = (short)percentageScalingX;
        
        _my = (short)percentageScalingY;
    
        _brcTop80 = 0;
        
        _brcLeft80 = 0;
        
        _brcBottom80 = 0;
        
        _brcRight80 = 0;
    }
    
    void read(IOLEDataStream word6file) throws EOFStreamException
    {
        _dxaGoal = word6file.getShort(); 
        _dyaGoal = word6file.getShort(); 
        _mx = word6file.getShort(); 
        _my = word6file.getShort(); 
        // The same 10-byte gap is written as zeros in write; both sides must keep it the same
        // size.
        word6file.seek(IOLEDataStream.SeekType.current, 10L);
        _brcTop80 = word6file.getInt(); 
        _brcLeft80 = word6file.getInt(); 
        _brcBottom80 = word6file.getInt(); 
        _brcRight80 = word6file.getInt(); 
        // Trailing gap, so the stream ends 38 bytes past where it started.
        word6file.seek(IOLEDataStream.SeekType.current, 4L);
    }
    
    void write(OLEOutputStream2 oleout) throws IOException
    {
        oleout.writeShort(_dxaGoal);
        oleout.writeShort(_dyaGoal); 
        oleout.writeShort(_mx); 
        oleout.writeShort(_my); 
        for (int i = 0; i < 10; i ++)
            oleout.writeByte((byte) 0);
        oleout.writeDword(_brcTop80); 
        oleout.writeDword(_brcLeft80); 
        oleout.writeDword(_brcBottom80); 
        oleout.writeDword(_brcRight80); 
        for (int i = 0; i < 4; i ++)
            oleout.writeByte((byte) 0);
    }
}
