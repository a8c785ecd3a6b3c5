/*
 * Keeps a text spec info record as its 8-byte header and raw body, decoding the body on demand
 * into runs that each carry a length, a mask and up to three optional short values. The body is
 * parsed afresh on each getSpecs call, getTotalLength sums run lengths through it, and reset
 * replaces the whole body with one run.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

public class TextSpecInfoAtom extends bl {
    private byte[] _header;

    public static class SpecInfo {
        protected int mask, len;
        /**
         * -1 marks a value whose mask bit was clear.
         */
        protected short valueA = -1, valueB = -1, valueC = -1;
    }

    private byte[] _data;

    protected TextSpecInfoAtom(byte[] source, int start, int len) {
        // Grab the header
        _header = new byte[8];
        System.arraycopy(source,start,_header,0,8);

        // Grab the (uninterpreted) data
        _data = new byte[len-8];
        System.arraycopy(source,start+8,_data,0,len-8);
    }

    @Override
    public long bqu() { return bn.TextSpecInfoAtom.fcF; }

    @Override
    public void m(OutputStream out) {
        try {
            out.write(_header);
            out.write(_data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getSize() {
        return _header.length + _data.length;
    }
    
    public void reset(int textLength) {
        // The new body is one 10-byte run: the text length, mask 1, and a zero short that mask 1
        // makes valueA; the header length at offset 4 is updated to match, so after reset(120)
        // getTotalLength returns 120 and getSize 18.
        _data = new byte[10];
        LittleEndian.putInt(_data, 0, textLength);
        LittleEndian.putInt(_data, 4, 1);
        LittleEndian.putShort(_data, 8, (short)0);
        LittleEndian.putInt(_header, 4, _data.length);
    }
    
    public int getTotalLength() {
        int len = 0;
        for (SpecInfo si : getSpecs()) {
            len += si.len;
        }
        return len;
    }
    
    public SpecInfo[] getSpecs() {
        List<SpecInfo> specs = new ArrayList<SpecInfo>();

        int pos = 0;

        int[] offsets = { 1, 0, 2, };

        // Each run takes 4 bytes of length, 4 of mask, then two bytes per set bit checked in the
        // order 1, 0, 2 (valueB, valueA, valueC); other mask bits take no bytes.
        while (pos < _data.length) {
            SpecInfo si = new SpecInfo();
            si.len = LittleEndian.getInt(_data, pos); pos += 4;
            si.mask = LittleEndian.getInt(_data, pos); pos += 4;
    
            for(int i=0; i<offsets.length; i++) {
                if ( (si.mask & (1 << offsets[i])) != 0) {
                    switch (offsets[i]) {
                      case 0:
                          si.valueA = LittleEndian.getShort(_data, pos); pos += 2;
                          break;
                      case 1:
                          si.valueB = LittleEndian.getShort(_data, pos); pos += 2;
                          break;
                      case 2:
                          si.valueC = LittleEndian.getShort(_data, pos); pos += 2;
                          break;
                    }
                }
            }
            
            specs.add(si);
        }
        
        return specs.toArray(new SpecInfo[specs.size()]);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
