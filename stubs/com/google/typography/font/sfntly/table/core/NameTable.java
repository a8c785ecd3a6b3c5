// Stand-in for the sfntly font library: the name table; names are read from their records.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import java.nio.charset.Charset;

public class NameTable extends g {
    public enum NameId {
        CopyrightNotice(0), FontFamilyName(1), FontSubfamilyName(2), UniqueFontIdentifier(3), FullFontName(4),
        VersionString(5), PostscriptName(6);

        private final int value;

        NameId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum WindowsLanguageId {
        English_UnitedStates(0x409);

        private final int value;

        WindowsLanguageId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum MacintoshLanguageId {
        English(0);

        private final int value;

        MacintoshLanguageId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum UnicodeLanguageId {
        All(0);

        private final int value;

        UnicodeLanguageId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public NameTable(byte[] data) {
        super(Tag.name, data);
    }

    public int numNames() {
        return u16(2);
    }

    public int nameCount() {
        return numNames();
    }

    private int record(int index) {
        return 6 + 12 * index;
    }

    public int platformId(int index) {
        return u16(record(index));
    }

    public int encodingId(int index) {
        return u16(record(index) + 2);
    }

    public int languageId(int index) {
        return u16(record(index) + 4);
    }

    public int nameId(int index) {
        return u16(record(index) + 6);
    }

    /** The text of a record: UTF-16 on the Unicode and Windows platforms, one byte a character on the others. */
    public String name(int index) {
        if (index < 0 || index >= numNames())
            return null;
        int length = u16(record(index) + 8);
        int offset = u16(4) + u16(record(index) + 10);
        if (offset + length > data.length)
            return null;
        int platform = platformId(index);
        Charset charset = Charset.forName(platform == 0 || platform == 3 ? "UTF-16BE" : "ISO-8859-1");
        return new String(data, offset, length, charset);
    }
}
