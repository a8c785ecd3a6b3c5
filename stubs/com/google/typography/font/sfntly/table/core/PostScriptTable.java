// Stand-in for the sfntly font library: the post table.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class PostScriptTable extends g {
    public PostScriptTable(byte[] data) {
        super(Tag.post, data);
    }

    /** 16.16 fixed point */
    public int italicAngle() {
        return s32(4);
    }

    public boolean isFixedPitch() {
        return u32(12) != 0;
    }
}
