// Stand-in for the sfntly font library: reads the Unicode subtable of a cmap table from a reader at the table's start.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.c;

import java.io.IOException;

public class j {
    /**
     * The full-Unicode subtable (3,10 or 0,4+) when there is one, else the BMP one (3,1 or 0,x);
     * null when neither is format 4 or 12.
     */
    public static CMap b(c in) throws IOException {
        long start = in.position();
        in.eV();
        int count = in.eV();
        long best = -1;
        int bestRank = 0;
        for (int i = 0; i < count; i++) {
            int platform = in.eV();
            int encoding = in.eV();
            long offset = in.eW();
            int rank = 0;
            if ((platform == 3 && encoding == 10) || (platform == 0 && encoding >= 4))
                rank = 2;
            else if (platform == 3 && encoding == 1 || platform == 0)
                rank = 1;
            if (rank > bestRank) {
                bestRank = rank;
                best = offset;
            }
        }
        if (best < 0 || start + best < in.position())
            return null;
        in.skip(start + best - in.position());
        int format = in.eV();
        byte[] data;
        if (format == 4) {
            int length = in.eV();
            data = new byte[length];
            data[0] = 0;
            data[1] = 4;
            data[2] = (byte) (length >> 8);
            data[3] = (byte) length;
            in.readFully(data, 4, length - 4);
        } else if (format == 12) {
            in.eV();
            long length = in.eW();
            data = new byte[(int) length];
            data[1] = 12;
            data[4] = (byte) (length >> 24);
            data[5] = (byte) (length >> 16);
            data[6] = (byte) (length >> 8);
            data[7] = (byte) length;
            in.readFully(data, 8, (int) length - 8);
        } else {
            return null;
        }
        return new CMap(format, data);
    }

    /** The cmap of a whole cmap table. */
    public static CMap b(byte[] table) throws IOException {
        return b(new c(new java.io.ByteArrayInputStream(table)));
    }
}
