package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.FontRecord;

/**
 * A font of the workbook: its index in the font table and its FONT record. Heights are kept in
 * twips (1/20 point).
 */
public class x {

    private final short index;
    private final FontRecord font;

    protected x(short index, FontRecord rec) {
        this.index = index;
        this.font = rec;
    }

    /** The font index. */
    public short bcU() {
        return index;
    }

    /** The FONT record. */
    public FontRecord bkN() {
        return font;
    }

    public String oQ() {
        return font.oQ();
    }

    public void kq(String name) {
        font.kq(name);
    }

    /** The height in points. */
    public short bkO() {
        return (short) (font.aYQ() / 20);
    }

    /** Sets the height in points. */
    public void dz(short height) {
        font.bS((short) (height * 20));
    }

    /** Sets the height in twips. */
    public void bS(short height) {
        font.bS(height);
    }

    /** Points to the twips a FONT record stores. */
    public static short dA(short points) {
        return (short) (points * 20);
    }

    /** Twips to points. */
    public static short dB(short twips) {
        return (short) (twips / 20);
    }

    public boolean bkP() {
        return font.isItalic();
    }

    public void fr(boolean italic) {
        font.fr(italic);
    }

    public boolean bkQ() {
        return font.aYS();
    }

    public void gd(boolean strikeout) {
        font.gd(strikeout);
    }

    /** The color palette index. */
    public short bkR() {
        return font.getColorPaletteIndex();
    }

    public void dC(short color) {
        font.bU(color);
    }

    /** The weight: 400 normal, 700 bold. */
    public short bkS() {
        return font.getBoldWeight();
    }

    public void dD(short boldweight) {
        font.bV(boldweight);
    }

    /** 0 normal, 1 superscript, 2 subscript. */
    public short bkT() {
        return font.getSuperSubScript();
    }

    public byte aYY() {
        return font.aYY();
    }

    public void G(byte underline) {
        font.G(underline);
    }
}
