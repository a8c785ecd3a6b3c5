// Stand-in for the sfntly font library: the post table, as Apache FontBox reads it (PostScriptTable).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class PostScriptTable extends g {
    private final org.apache.fontbox.ttf.PostScriptTable post;

    public PostScriptTable(org.apache.fontbox.ttf.PostScriptTable post) {
        super(Tag.post);
        this.post = post;
    }

    /** 16.16 fixed point */
    public int italicAngle() {
        return Math.round(post.getItalicAngle() * 65536);
    }

    public boolean isFixedPitch() {
        return post.getIsFixedPitch() != 0;
    }
}
