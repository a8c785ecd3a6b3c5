/*
 * Stands for a 14-byte block inside the picture header whose contents are not kept: read skips it
 * and write emits 14 zero bytes, so any original values are lost on a round trip.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class PICF_Shape implements Serializable
{
    private static final long serialVersionUID = -7458354729185621339L;

    void read(IOLEDataStream word6file)
    {
        word6file.seek(IOLEDataStream.SeekType.current, 14L);
    }
    
    void write(OLEOutputStream2 oleout) throws IOException
    {
        for (int i = 0; i < 14; i ++)
            oleout.writeByte((byte) 0);
    }
    
}
