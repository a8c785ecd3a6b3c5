package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.h;

/**
 * Text with font runs, as a text cell, a comment or a text box holds it. A run gives the font from
 * its first character up to the next run.
 */
public class ae implements Comparable<ae> {

    /** A run with this font index uses the font of the cell. */
    public static final short NO_FONT = 0;

    private h string;

    public ae() {
        this("");
    }

    public ae(String text) {
        string = new h(text == null ? "" : text);
    }

    public ae(h string) {
        this.string = string;
    }

    public String getString() {
        return string.getString();
    }

    public int length() {
        return string.getCharCount();
    }

    /** The number of font runs. */
    public int blu() {
        return string.bel();
    }

    /** The first character of run index. */
    public int FA(int index) {
        h.a run = string.Dt(index);
        return run == null ? 0 : run.bet();
    }

    /** The font index of run index. */
    public short FB(int index) {
        h.a run = string.Dt(index);
        return run == null ? NO_FONT : run.aWB();
    }

    /** Gives the whole text one font. */
    public void dF(short fontIndex) {
        h copy = string.copy();
        copy.clearRuns();
        copy.addRun(new h.a((short) 0, fontIndex));
        string = copy;
    }

    /** Gives the characters from start to end (exclusive) a font. */
    public void applyFont(int startIndex, int endIndex, short fontIndex) {
        if (startIndex > endIndex)
            throw new IllegalArgumentException("Start index must be less than end index.");
        if (startIndex < 0 || endIndex > length())
            throw new IllegalArgumentException("Start and end index not in range.");
        if (startIndex == endIndex)
            return;
        // the font that was in force at the end goes on after it
        short fontAtEnd = NO_FONT;
        if (endIndex < length())
            fontAtEnd = getFontAtIndex(endIndex);
        h copy = string.copy();
        h result = new h(copy.getString());
        for (int i = 0; i < copy.bel(); i++) {
            h.a run = copy.Dt(i);
            if (run.bet() < startIndex || run.bet() > endIndex)
                result.addRun(new h.a(run.bet(), run.aWB()));
        }
        result.addRun(new h.a((short) startIndex, fontIndex));
        if (endIndex < length())
            result.addRun(new h.a((short) endIndex, fontAtEnd));
        string = result;
    }

    /** The font index in force at a character, NO_FONT when no run covers it. */
    public short getFontAtIndex(int index) {
        short font = NO_FONT;
        for (int i = 0; i < string.bel(); i++) {
            h.a run = string.Dt(i);
            if (run.bet() > index)
                break;
            font = run.aWB();
        }
        return font;
    }

    /** The string as the records store it. */
    public h getUnicodeString() {
        return string;
    }

    public int compareTo(ae other) {
        return string.compareTo(other.string);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ae && string.equals(((ae) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string.getString();
    }
}
