// Stand-in for the sfntly font library: the OS/2 table.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import java.util.EnumSet;

public class OS2Table extends g {
    public enum FsSelection {
        ITALIC, UNDERSCORE, NEGATIVE, OUTLINED, STRIKEOUT, BOLD, REGULAR, USE_TYPO_METRICS, WWS, OBLIQUE;

        public int mask() {
            return 1 << ordinal();
        }
    }

    public OS2Table(byte[] data) {
        super(Tag.OS_2, data);
    }

    public int version() {
        return u16(0);
    }

    public int usWeightClass() {
        return u16(4);
    }

    public int fsType() {
        return u16(8);
    }

    public int sFamilyClass() {
        return s16(30);
    }

    public int fsSelection() {
        return u16(62);
    }

    /** fsSelection as a set */
    public EnumSet<FsSelection> ue() {
        EnumSet<FsSelection> set = EnumSet.noneOf(FsSelection.class);
        int bits = fsSelection();
        for (FsSelection flag : FsSelection.values()) {
            if ((bits & flag.mask()) != 0)
                set.add(flag);
        }
        return set;
    }

    public int sTypoAscender() {
        return s16(68);
    }

    public int sTypoDescender() {
        return s16(70);
    }

    public int sCapHeight() {
        return s16(88);
    }
}
