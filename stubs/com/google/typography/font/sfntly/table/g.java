// Stand-in for the sfntly font library: a font table; the tables that the callers read are Apache FontBox's
// (see Font.getTable).
package com.google.typography.font.sfntly.table;

import com.google.typography.font.sfntly.data.h;

import java.io.IOException;

public class g {
    protected final int tag;

    public g(int tag) {
        this.tag = tag;
    }

    /** Builds a table from its directory record and data. */
    public static class a {
        private final d header;
        private final h data;

        private a(d header, h data) {
            this.header = header;
            this.data = data;
        }

        public static a c(d header, h data) {
            return new a(header, data);
        }

        /** The table of the record's tag, as FontBox parses it within the font that the data was read from. */
        public g ff() throws IOException {
            return data.font().getTable(header.tag());
        }
    }
}
