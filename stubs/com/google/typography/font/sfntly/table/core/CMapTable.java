// Stand-in for the sfntly font library: the cmap table's subtable ids.
package com.google.typography.font.sfntly.table.core;

public class CMapTable {
    /** A cmap subtable id: platform and encoding. */
    public static final class c {
        /** Windows, Unicode BMP */
        public static final c wJ = new c(3, 1);

        private final int platformId;
        private final int encodingId;

        private c(int platformId, int encodingId) {
            this.platformId = platformId;
            this.encodingId = encodingId;
        }

        public int platformId() {
            return platformId;
        }

        public int encodingId() {
            return encodingId;
        }
    }
}
