// Stand-in for the sfntly font library: the name table, as Apache FontBox reads it (NamingTable); records by
// their index in the table.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.NamingTable;

import java.util.List;

public class NameTable extends g {
    public enum NameId {
        /**
         * Only name ids 0 to 6 exist in this stub's enum, while sfntly's NameId also lists the
         * later standard ids and an Unknown value.
         */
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

    private final List<NameRecord> records;

    public NameTable(NamingTable name) {
        super(Tag.name);
        this.records = name.getNameRecords();
    }

    public int numNames() {
        return records.size();
    }

    public int nameCount() {
        return numNames();
    }

    public int platformId(int index) {
        return records.get(index).getPlatformId();
    }

    public int languageId(int index) {
        return records.get(index).getLanguageId();
    }

    public int nameId(int index) {
        return records.get(index).getNameId();
    }

    /** The text of a record, in the record's encoding. */
    public String name(int index) {
        return index < 0 || index >= numNames() ? null : records.get(index).getString();
    }
}
