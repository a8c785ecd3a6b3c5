/*
 * Groups font faces under one family name; getFontFaces returns the stored list itself, so changes
 * to that list change the family.
 */
package com.fenlerel.msrmsdk.epub.css;

import java.util.ArrayList;
import java.util.List;

public class FontFamily {

    private String _fontName;

    private List<FontFace> fontFaces = new ArrayList<FontFace>();

    public FontFamily(String name) {
        _fontName = name;
    }

    public String getFontName() {
        return _fontName;
    }

    public List<FontFace> getFontFaces() {
        return fontFaces;
    }
}
