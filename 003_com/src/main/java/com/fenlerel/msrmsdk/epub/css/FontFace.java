/*
 * Holds one font face's source, weight and style, which StyleSheetBuilder writes out as an
 * @font-face rule.
 */
package com.fenlerel.msrmsdk.epub.css;

public class FontFace {
    private String source;

    private FontWeight weight;
    private FontStyle style;

    public FontWeight getWeight() {
        return weight;
    }

    public FontStyle getStyle() {
        return style;
    }

    public String getSource() {
        return source;
    }
}
