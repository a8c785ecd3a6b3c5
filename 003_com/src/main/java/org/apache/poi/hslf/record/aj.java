package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The font list of the document: one font entity per font, indexed by the font ids the text runs
 * use.
 */
public class aj extends RecordContainer {

    private byte[] header;
    private final List<FontEntityAtom> eqk = new ArrayList<>();

    protected aj(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            if (child instanceof FontEntityAtom) {
                this.eqk.add((FontEntityAtom) child);
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.FontCollection.typeID;
    }

    /**
     * The index of the font with this name, added at the end when the list lacks it.
     */
    public int lV(String name) {
        for (FontEntityAtom font : this.eqk) {
            if (font.getFontName().equals(name)) {
                return font.getFontIndex();
            }
        }
        FontEntityAtom font = new FontEntityAtom();
        font.setFontIndex(this.eqk.size());
        font.setFontName(name);
        // proportional pitch, swiss family, the defaults for a font known by name only
        font.setPitchAndFamily(0x22);
        font.setFontFlags(4);
        this.eqk.add(font);
        appendChild(font);
        return font.getFontIndex();
    }

    /**
     * The name of the font with this index, or null.
     */
    public String zA(int index) {
        for (FontEntityAtom font : this.eqk) {
            if (font.getFontIndex() == index) {
                return font.getFontName();
            }
        }
        return null;
    }

    public int getNumberOfFonts() {
        return this.eqk.size();
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }

}
