/*
 * Parses and writes a master text style record: a 2-byte level count, then for each level an
 * optional level number and two masked blocks, kept in the parallel arrays eqM, eqN and eqO
 * indexed by level. The text type read from the header decides whether level numbers are present,
 * both on reading and on writing. a(level, ...) grows all three arrays together, so they keep one
 * length, and writeOut uses that length as the count. The body is built in memory first so its
 * size can be passed with the header before either is written.
 */
package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hslf.b.a.h;
import org.apache.poi.util.LittleEndian;

/**
 * The master text styles of one text type (the instance): for each indent level a paragraph
 * style and a character style. From type 5 on, each level is preceded by its level number.
 */
public class TxMasterStyleAtom extends RecordAtom {

    private byte[] header;
    private h[] eqM = new h[0];
    private h[] eqN = new h[0];
    /**
     * Level numbers are written only when the text type is 5 or more; otherwise each entry is kept
     * equal to its index.
     */
    private short[] eqO = new short[0];

    public TxMasterStyleAtom(short type) {
        this.header = createAtomHeader(0, type, RecordTypes.TxMasterStyleAtom.typeID, 0);
    }

    protected TxMasterStyleAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        int end = start + len;
        int pos = start + 8;
        // A record with no room for the level count keeps the three empty arrays, so getLevelCount
        // returns 0.
        if (pos + 2 > end) {
            return;
        }
        int levels = LittleEndian.O(source, pos);
        pos += 2;
        // The count is clamped to the range 0 to 5, so a stored 9 gives five levels.
        levels = Math.max(0, Math.min(levels, 5));
        this.eqM = new h[levels];
        this.eqN = new h[levels];
        this.eqO = new short[levels];
        int i = 0;
        // Parsing stops when fewer than 4 bytes remain; the next loop fills the levels left over
        // with fresh h objects and their index as level number, so no array slot stays null.
        for (; i < levels && pos + 4 <= end; i++) {
            this.eqO[i] = (short) i;
            if (getTextType() >= 5 && pos + 2 <= end) {
                this.eqO[i] = LittleEndian.O(source, pos);
                pos += 2;
            }
            h paragraph = new h();
            int mask = LittleEndian.Q(source, pos);
            pos += 4;
            pos += paragraph.a(mask, StyleTextPropAtom.fdp, source, pos);
            h character = new h();
            if (pos + 4 <= end) {
                mask = LittleEndian.Q(source, pos);
                pos += 4;
                pos += character.a(mask, StyleTextPropAtom.fdq, source, pos);
            }
            this.eqM[i] = paragraph;
            this.eqN[i] = character;
        }
        for (; i < levels; i++) {
            this.eqM[i] = new h();
            this.eqN[i] = new h();
            this.eqO[i] = (short) i;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TxMasterStyleAtom.typeID;
    }

    /**
     * The text type the styles are for.
     */
    public int getTextType() {
        return org.apache.poi.a_2.L(this.header);
    }

    /**
     * The number of levels.
     */
    public int getLevelCount() {
        return this.eqM.length;
    }

    /**
     * The character styles by level.
     */
    public h[] aPU() {
        return this.eqN;
    }

    /**
     * The paragraph styles by level.
     */
    public h[] aPV() {
        return this.eqM;
    }

    /**
     * Sets the paragraph and character styles of a level, adding levels up to it when needed.
     */
    public void a(short level, h paragraph, h character) {
        if (level >= this.eqM.length) {
            h[] paragraphs = new h[level + 1];
            h[] characters = new h[level + 1];
            short[] levels = new short[level + 1];
            System.arraycopy(this.eqM, 0, paragraphs, 0, this.eqM.length);
            System.arraycopy(this.eqN, 0, characters, 0, this.eqN.length);
            System.arraycopy(this.eqO, 0, levels, 0, this.eqO.length);
            for (int i = this.eqM.length; i <= level; i++) {
                paragraphs[i] = new h();
                characters[i] = new h();
                levels[i] = (short) i;
            }
            this.eqM = paragraphs;
            this.eqN = characters;
            this.eqO = levels;
        }
        this.eqM[level] = paragraph;
        this.eqN[level] = character;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The count comes from the array length, so levels added through a(...) are included; for
        // types below 5, each level is written as just its two blocks.
        Record.a((short) this.eqM.length, body);
        for (int i = 0; i < this.eqM.length; i++) {
            if (getTextType() >= 5) {
                Record.a(this.eqO[i], body);
            }
            this.eqM[i].m(body);
            this.eqN[i].m(body);
        }
        LittleEndian.r(this.header, 4, body.size());
        out.write(this.header);
        body.writeTo(out);
    }
}
