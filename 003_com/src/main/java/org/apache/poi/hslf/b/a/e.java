package org.apache.poi.hslf.b.a;

import java.io.OutputStream;

import org.apache.poi.hslf.record.StyleTextPropAtom;
import org.apache.poi.util.LittleEndian;

/**
 * A tab stop property. These should hold an array of
 * relative positions, that the various tabs should be
 * set to.
 * (You'd need the paragraph indent to convert your
 * relative positions into absolute ones)
 */

public class e extends f {
    int[] eZW;

    public e() {
        super(-1, 0x00100000, "tabStops");
    }

    @Override
    public int e(byte[] buffer, int offset) {
        short num = LittleEndian.O(buffer, offset);
        eZZ = (int) num;
        int pos = 2;

        int available = Math.max(0, (buffer.length - offset - pos) / 4);
        int count = Math.max(0, Math.min(num, available));
        eZW = new int[count];
        for (int i = 0; i < count; i++) {
            eZW[i] = LittleEndian.Q(buffer, offset + pos);
            pos += 4;
        }
        return pos;
    }

    @Override
    public void write(OutputStream oStream) {
        if (eZW == null) {
            StyleTextPropAtom.a((short) 0, oStream);
        } else {
            StyleTextPropAtom.a((short) eZW.length, oStream);
            for (int i = 0; i < eZW.length; i++) {
                StyleTextPropAtom.a(eZW[i], oStream);
            }
        }

    }

    @Override
    public int getSize() {
        if (eZW != null) {
            return 2 + eZW.length * 4;
        }
        return 2;
    }
}
