package org.apache.poi.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The drawing group record (id -4090): the largest shape id, the counts of saved shapes and
 * drawings and one id cluster per drawing. Each cluster of 1024 ids belongs to one drawing.
 */
public class m extends w {

    /**
     * An id cluster: the drawing it belongs to and how many of its ids are used.
     */
    public static class a {
        private int efy;
        private int efz;

        public a(int drawingGroupId, int numShapeIdsUsed) {
            this.efy = drawingGroupId;
            this.efz = numShapeIdsUsed;
        }

        public int aHc() {
            return this.efy;
        }

        public int aHd() {
            return this.efz;
        }

        public void aHe() {
            this.efz++;
        }

        public void aHf() {
            this.efz--;
        }
    }

    private int efA;
    private int efB;
    private int efC;
    private a[] efD = new a[0];

    public m() {
        super((short) -4090);
    }

    @Override
    public int a(byte[] data, int offset, org.apache.poi.a.a factory) {
        int length = m(data, offset);
        int pos = offset + 8;
        this.efA = LittleEndian.Q(data, pos);
        // The stored cluster count is one more than the number of clusters.
        int clusters = LittleEndian.Q(data, pos + 4) - 1;
        this.efB = LittleEndian.Q(data, pos + 8);
        this.efC = LittleEndian.Q(data, pos + 12);
        clusters = Math.max(0, Math.min(clusters, (length - 16) / 8));
        this.efD = new a[clusters];
        for (int i = 0; i < clusters; i++) {
            int p = pos + 16 + i * 8;
            this.efD[i] = new a(LittleEndian.Q(data, p), LittleEndian.Q(data, p + 4));
        }
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 16 + this.efD.length * 8);
        int pos = offset + 8;
        LittleEndian.r(data, pos, this.efA);
        LittleEndian.r(data, pos + 4, this.efD.length + 1);
        LittleEndian.r(data, pos + 8, this.efB);
        LittleEndian.r(data, pos + 12, this.efC);
        for (int i = 0; i < this.efD.length; i++) {
            int p = pos + 16 + i * 8;
            LittleEndian.r(data, p, this.efD[i].efy);
            LittleEndian.r(data, p + 4, this.efD[i].efz);
        }
        return 24 + this.efD.length * 8;
    }

    @Override
    public int getRecordSize() {
        return 24 + this.efD.length * 8;
    }

    public int aGX() {
        return this.efA;
    }

    public void xZ(int shapeIdMax) {
        this.efA = shapeIdMax;
    }

    public int aGZ() {
        return this.efB;
    }

    public void ya(int numShapesSaved) {
        this.efB = numShapesSaved;
    }

    public int aHa() {
        return this.efC;
    }

    public void yb(int drawingsSaved) {
        this.efC = drawingsSaved;
    }

    public a[] aHb() {
        return this.efD;
    }

    /**
     * Adds a cluster for the drawing and returns it.
     */
    public a yd(int drawingGroupId) {
        List<a> clusters = new ArrayList<>();
        for (a cluster : this.efD) {
            clusters.add(cluster);
        }
        a cluster = new a(drawingGroupId, 0);
        clusters.add(cluster);
        this.efD = clusters.toArray(new a[clusters.size()]);
        return cluster;
    }
}
