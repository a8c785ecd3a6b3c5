// Stand-in for the sfntly font library: the OS/2 table, as Apache FontBox reads it (OS2WindowsMetricsTable).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import org.apache.fontbox.ttf.OS2WindowsMetricsTable;

import java.util.EnumSet;

/**
 * Reads OS/2 fields from FontBox; ue() adds each FsSelection whose bit, 1 << ordinal, is set, so
 * fsSelection 0x21 gives ITALIC and BOLD.
 */
public class OS2Table extends g {
    public enum FsSelection {
        ITALIC, UNDERSCORE, NEGATIVE, OUTLINED, STRIKEOUT, BOLD, REGULAR, USE_TYPO_METRICS, WWS, OBLIQUE;

        public int mask() {
            return 1 << ordinal();
        }
    }

    private final OS2WindowsMetricsTable os2;

    public OS2Table(OS2WindowsMetricsTable os2) {
        super(Tag.OS_2);
        this.os2 = os2;
    }

    public int version() {
        return os2.getVersion();
    }

    public int usWeightClass() {
        return os2.getWeightClass();
    }

    public int fsType() {
        return os2.getFsType() & 0xffff;
    }

    public int sFamilyClass() {
        return os2.getFamilyClass();
    }

    public int fsSelection() {
        return os2.getFsSelection();
    }

    /** fsSelection as a set */
    public EnumSet<FsSelection> ue() {
        EnumSet<FsSelection> set = EnumSet.noneOf(FsSelection.class);
        for (FsSelection flag : FsSelection.values()) {
            if ((fsSelection() & flag.mask()) != 0)
                set.add(flag);
        }
        return set;
    }

    public int sTypoAscender() {
        return os2.getTypoAscender();
    }

    public int sTypoDescender() {
        return os2.getTypoDescender();
    }

    public int sCapHeight() {
        return os2.getCapHeight();
    }
}
