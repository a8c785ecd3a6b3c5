package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.b.a.b;
import org.apache.poi.hslf.b.a.e;
import org.apache.poi.hslf.b.a.f;
import org.apache.poi.hslf.b.a.g;
import org.apache.poi.util.LittleEndian;

/**
 * The styles of a text: runs of paragraph styles, each with the number of characters it covers
 * and its indent level, followed by runs of character styles. Reading the runs needs the length
 * of the text, so the bytes are kept until SM(int) is given it.
 */
public class StyleTextPropAtom extends RecordAtom {

    /**
     * The paragraph properties in the order they are stored.
     */
    public static final f[] fdp = {
        new b(2, 0x000F, "paragraph_flags", new String[] {"bullet", "bullet.hardfont", "bullet.hardcolor", "bullet.hardsize"}),
        new f(2, 0x0080, "bullet.char"),
        new f(2, 0x0010, "bullet.font"),
        new f(2, 0x0040, "bullet.size"),
        new f(4, 0x0020, "bullet.color"),
        new f(2, 0x0800, "alignment"),
        new f(2, 0x1000, "linespacing"),
        new f(2, 0x2000, "spacebefore"),
        new f(2, 0x4000, "spaceafter"),
        new f(2, 0x0100, "text.offset"),
        new f(2, 0x0400, "bullet.offset"),
        new f(2, 0x8000, "defaultTabSize"),
        new e(),
        new f(2, 0x10000, "fontAlign"),
        new b(2, 0xE0000, "wrapFlags", new String[] {"charWrap", "wordWrap", "overflow"}),
        new f(2, 0x200000, "textDirection"),
    };

    /**
     * The character properties in the order they are stored.
     */
    public static final f[] fdq = {
        new b(2, 0xFFFF, "char_flags", new String[] {"bold", "italic", "underline", "unused1", "shadow", "fehint",
            "unused2", "kumi", "strikethrough", "emboss", "pp9rt1", "pp9rt2", "pp9rt3", "pp9rt4", "unused4", "unused5"}),
        new f(2, 0x10000, "font.index"),
        new f(0, 0x100000, "pp10ext"),
        new f(2, 0x200000, "asian.font.index"),
        new f(2, 0x400000, "ansi.font.index"),
        new f(2, 0x800000, "symbol.font.index"),
        new f(2, 0x20000, "font.size"),
        new f(4, 0x40000, "font.color"),
        new f(2, 0x80000, "superscript"),
        new f(0, 0x1000000, "newAsian.font.index"),
        new f(0, 0x2000000, "cs.font.index"),
        new f(0, 0x4000000, "pp11ext"),
    };

    private byte[] header;
    private byte[] eqI;
    private boolean eqJ;
    private List<g> eqK = new ArrayList<>();
    private List<g> eqL = new ArrayList<>();

    /**
     * Empty styles for a text of textLength characters, the final carriage return included.
     */
    public StyleTextPropAtom(int textLength) {
        this.header = createAtomHeader(0, 0, RecordTypes.StyleTextPropAtom.typeID, 0);
        this.eqI = new byte[0];
        this.eqJ = true;
        this.eqK.add(new g(textLength, (short) 0));
        this.eqL.add(new g(textLength));
        SM();
    }

    protected StyleTextPropAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.eqI = new byte[len - 8];
        System.arraycopy(source, start + 8, this.eqI, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.StyleTextPropAtom.typeID;
    }

    public boolean isInitialised() {
        return this.eqJ;
    }

    /**
     * Reads the runs for a text of size characters. Runs past the bytes that are there are not
     * read; a text longer than the runs gets the rest covered by its last runs.
     */
    public void AN(int size) {
        if (this.eqJ) {
            return;
        }
        int pos = 0;
        int covered = 0;
        this.eqK.clear();
        this.eqL.clear();
        while (pos + 10 <= this.eqI.length && covered < size) {
            int count = LittleEndian.Q(this.eqI, pos);
            short level = LittleEndian.O(this.eqI, pos + 4);
            int mask = LittleEndian.Q(this.eqI, pos + 6);
            pos += 10;
            g style = new g(count, level);
            pos += style.a(mask, fdp, this.eqI, pos);
            this.eqK.add(style);
            covered += count;
        }
        covered = 0;
        while (pos + 8 <= this.eqI.length && covered < size) {
            int count = LittleEndian.Q(this.eqI, pos);
            int mask = LittleEndian.Q(this.eqI, pos + 4);
            pos += 8;
            g style = new g(count);
            pos += style.a(mask, fdq, this.eqI, pos);
            this.eqL.add(style);
            covered += count;
        }
        if (this.eqK.isEmpty()) {
            this.eqK.add(new g(size, (short) 0));
        }
        if (this.eqL.isEmpty()) {
            this.eqL.add(new g(size));
        }
        this.eqJ = true;
    }

    public List<g> getParagraphStyles() {
        return this.eqK;
    }

    public void setParagraphStyles(List<g> styles) {
        this.eqK = styles;
    }

    public List<g> getCharacterStyles() {
        return this.eqL;
    }

    public void setCharacterStyles(List<g> styles) {
        this.eqL = styles;
    }

    /**
     * Adds a paragraph style covering count characters and returns it.
     */
    public g AO(int count) {
        g style = new g(count, (short) 0);
        this.eqK.add(style);
        return style;
    }

    /**
     * Adds a character style covering count characters and returns it.
     */
    public g AQ(int count) {
        g style = new g(count);
        this.eqL.add(style);
        return style;
    }

    /**
     * Writes the runs back into the bytes; called after the styles change.
     */
    public void SM() {
        if (!this.eqJ) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (g style : this.eqK) {
            style.m(out);
        }
        for (g style : this.eqL) {
            style.m(out);
        }
        this.eqI = out.toByteArray();
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        SM();
        LittleEndian.r(this.header, 4, this.eqI.length);
        out.write(this.header);
        out.write(this.eqI);
    }
}
