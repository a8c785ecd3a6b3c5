/*
 * Holds four shorts, _mm, _xExt, _yExt and _swHMF, that are read and written in that fixed order,
 * eight bytes in all.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class MFPF implements Serializable
{
    private static final long serialVersionUID = -2973702940057843887L;
    
    public short _mm;
    public short _xExt;
    public short _yExt;
    public short _swHMF;
    
    public static int defaultX = 100;
    public static int defaultY = 102;
    
    public MFPF()
    {
    }
    
    /**
     * The int is cast to short, so values above 32767 wrap, for example 40000 becomes -25536, and
     * the other three fields are zeroed.
     */
    public MFPF(int mm)
    {
        _mm = (short)mm;
        _swHMF = (short)0;
        _yExt = (short)0;
        _xExt = (short)0;
    }
    
    /**
     * Reads the fields in the same order write emits them, so the two stay in step.
     */
    void read(IOLEDataStream stream)
    {
        _mm = stream.getShort();
        _xExt = stream.getShort();
        _yExt = stream.getShort();
        _swHMF = stream.getShort();
    }
  
    /**
     * Writes MFPF structure to the output stream
     * @param stream  the stream the structure is to be written
     */
    void write(OLEOutputStream2 stream)
    {
        stream.writeShort(_mm);
        stream.writeShort(_xExt);
        stream.writeShort(_yExt);
        stream.writeShort(_swHMF);
    }
}
