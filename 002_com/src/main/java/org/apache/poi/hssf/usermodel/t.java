/*
 * Represents a note at a row and column, with text, an author and a visibility flag. Each setter
 * stores its value locally and also writes it into the NoteRecord when one is attached. Text
 * passed through e(ah) also goes into an attached TextObjectRecord. Records are attached either by
 * the protected constructor or by the two a(...) setters, and notes compare by row, then by
 * column.
 */
package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

public class t extends as {
    private String fzB;
    private short fzx;
    private String fzz;
    private NoteRecord fil;
    private short fzy;
    private TextObjectRecord fzA;
    private boolean visible;

    public t(String newAuthor) {
        this.fil = null;
        this.fzA = null;
        this.fzB = null;
        if (newAuthor != null) {
            this.fzB = newAuthor;
            // fzA is still null here, so the ah built from the author reaches only the superclass
            // handler.
            e(new ah(this.fzB));
        }
    }

    public t(aj shape, i anchor) {
        super(shape, anchor);
        this.fil = null;
        this.fzA = null;
        this.fzB = null;
        gU(25);
        this.fBn = 134217808;
        this.visible = false;
        this.fzz = "";
        this.fzB = null;
    }

    protected t(NoteRecord noteRec, TextObjectRecord textRecord) {
        // Runs the shape constructor for its defaults first, then attaches both records.
        this((aj) null, (i) null);
        this.fzA = textRecord;
        this.fil = noteRec;
        this.fzB = null;
    }

    public void setVisible(boolean visible) {
        if (this.fil != null) {
            // The record holds 2 for visible and 0 for hidden.
            this.fil.aB(visible ? (short) 2 : (short) 0);
        }
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getRow() {
        // The mask reads the short back as unsigned: lO(40000) stores -25536, and this returns
        // 40000.
        return this.fzy & 0xFFFF;
    }

    public void lO(int newRow) {
        this.fzy = (short) newRow;
        if (this.fil != null) {
            this.fil.ck(this.fzy);
        }
    }

    public short bBd() {
        return this.fzx;
    }

    public void aA(short newColumn) {
        this.fzx = newColumn;
        if (this.fil != null) {
            this.fil.aA(newColumn);
        }
    }

    public String ajQ() {
        return this.fzz;
    }

    public void ju(String text) {
        this.fzz = text;
        if (this.fil != null) {
            this.fil.ju(text);
        }
    }

    @Override
    public void e(ah text) {
        // Text reaches an attached TextObjectRecord before the superclass handles it.
        if (this.fzA != null) {
            this.fzA.b(text);
        }
        super.e(text);
    }

    public void a(TextObjectRecord record) {
        this.fzA = record;
    }

    public TextObjectRecord byb() {
        return this.fzA;
    }

    // Orders notes by row, then by column
    public int e(t target) {
        if (getRow() < target.getRow()) {
            return -1;
        }
        if (getRow() > target.getRow()) {
            return 1;
        }
        // Columns compare as signed shorts, while rows compare unsigned.
        if (this.fzx < target.fzx) {
            return -1;
        }
        if (this.fzx > target.fzx) {
            return 1;
        }
        return 0;
    }

    public void a(NoteRecord newRecord) {
        this.fil = newRecord;
    }

    public NoteRecord bQz() {
        return this.fil;
    }
}
