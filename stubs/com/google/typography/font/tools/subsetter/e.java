// Stand-in for the sfntly font tools: removes hinting, that is the given tables (fpgm, prep, cvt ...). The
// glyphs keep their own instructions: FontBox offers no way to drop them, and a renderer that lacks the hinting
// tables leaves the glyphs unhinted.
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

public class e extends k {
    public e(Font font, FontFactory factory) {
        super(font, factory);
    }
}
