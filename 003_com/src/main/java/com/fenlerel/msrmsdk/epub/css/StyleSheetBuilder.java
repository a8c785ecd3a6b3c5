/*
 * Generates the user CSS as UTF-8 bytes from the current LayoutSpec and the selected font family.
 * Families are registered by lower-cased name. updateLayoutSettings stores the spec, selects the
 * family named in its text settings (falling back to "default") and rebuilds, and every family
 * change also rebuilds, so getStyleBytes reflects the last change. Without a spec the sheet is an
 * empty body rule. With a spec it has @font-face rules, zeroed page and paragraph margins, the
 * layout margins, text rules repeated for nested classed elements, and an image size limit.
 */
package com.fenlerel.msrmsdk.epub.css;

import com.fenlerel.msrmsdk.DebugLog;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.epub.layout.Margins;
import com.fenlerel.msrmsdk.epub.layout.TextAlignment;
import com.fenlerel.msrmsdk.epub.layout.TextSettings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Builds the user stylesheet whose !important rules override the book's styles.
 */
public class StyleSheetBuilder {
    /**
     * Lookups lower-case the requested name, so "Georgia" and "georgia" find the same family; the
     * constructor registers "default" directly.
     */
    private final HashMap<String, FontFamily> fontFamilies = new HashMap<String, FontFamily>();

    /**
     * Rebuilt by buildStyleSheet on each family or settings change.
     */
    private byte[] styleBytes;
    private FontFamily fontFamily;

    /**
     * Null until updateLayoutSettings is called; while it is null buildStyleSheet emits only an
     * empty body rule.
     */
    LayoutSpec layoutSettings;

    public StyleSheetBuilder() {
        // the "default" family emits no font-family rule
        FontFamily defaultFamily = new FontFamily("default");

        fontFamilies.put("default", defaultFamily);
        // Building here means styleBytes is set before any settings arrive, so getStyleBytes does
        // not return null.
        applyFontFamily(defaultFamily);
    }

    private void appendMarginRules(StringBuilder builder, int left, int top, int right, int bottom) {
        builder.append("margin-left : " + left + "px !important;\n");
        builder.append("margin-top : " + top + "px !important;\n");
        builder.append("margin-right : " + right + "px !important;\n");
        builder.append("margin-bottom : " + bottom + "px !important;\n");
    }

    /**
     * Only ITALIC maps to italic; any other FontStyle value is written as normal.
     */
    private void appendFontStyle(StringBuilder builder, FontStyle style) {
        builder.append("font-style: ");
        switch (style) {
            case ITALIC: {
                builder.append("italic");
                break;
            }
            default: {
                builder.append("normal");
                break;
            }
        }
        builder.append(";\n");
    }

    /**
     * Only BOLD maps to bold; any other weight is written as normal.
     */
    private void appendFontWeight(StringBuilder builder, FontWeight weight) {
        builder.append("font-weight: ");
        switch (weight) {
            case BOLD: {
                builder.append("bold");
                break;
            }
            default: {
                builder.append("normal");
                break;
            }
        }
        builder.append(";\n");
    }

    private void appendFontFaces(StringBuilder builder, FontFamily fontFamily) {
        for (FontFace fontFace : fontFamily.getFontFaces()) {
            appendFontFace(builder, fontFamily.getFontName(), fontFace);
        }
    }

    /**
     * Each setting is written only when present, so a null color, line spacing or alignment leaves
     * that property to the book's own styles.
     */
    private void appendTextSettings(StringBuilder builder, FontFamily fontFamily, TextSettings textSettings) {
        // font family is only valid if provided
        if (fontFamily != null && fontFamily.getFontName().compareTo("default") != 0) {
            builder.append("font-family: \"");
            builder.append(fontFamily.getFontName());
            builder.append("\" !important;\n");
        }

        // opaque black (alpha 0xff at bits 24 - 31) is left to the book's stylesheet
        Integer color = textSettings.getFontColor();
        // (0xFF << 24) + 0 is 0xFF000000, opaque black; that value and null write no color rule.
        if (color != null && color != (0xFF << 24) + 0) {
            appendColor(builder, color);
        }

        Integer val;
        // line height
        val = textSettings.getLineSpacing();
        // Line spacing is a percentage: a value of 150 yields "line-height: 150% !important;".
        if (val != null) {
            builder.append("line-height: ");
            builder.append(val);
            builder.append("% !important;\n");
        }


        TextAlignment textAlignment = textSettings.getTextAlignment();
        // Any non-null alignment emits a text-align rule, because values other than the four named
        // ones are written as justify.
        if (textAlignment != null) {
            builder.append("text-align: ");
            if (textAlignment == TextAlignment.ELeft) {
                builder.append("left");
            } else if (textAlignment == TextAlignment.ERight) {
                builder.append("right");
            } else if (textAlignment == TextAlignment.ECentered) {
                builder.append("center");
            } else if (textAlignment == TextAlignment.EJustify) {
                builder.append("justify");
            }else {
                // any other alignment falls back to justify
                builder.append("justify");
            }
            builder.append(" !important;\n");
        }
    }

    private void appendMargins(StringBuilder builder, Margins margins) {
        builder.append("margin-left : " + margins.getLeftMargin() + "px !important;\n");
        builder.append("margin-top : " + margins.getTopMargin() + "px !important;\n");
        builder.append("margin-right : " + margins.getRightMargin() + "px !important;\n");
        builder.append("margin-bottom : " + margins.getBottomMargin() + "px !important;\n");
    }

    private void appendSrc(StringBuilder builder, String src) {
        builder.append("src: url(");
        builder.append(src);
        builder.append(");\n");
    }

    /**
     * Nested rules carry text settings only; margins and padding go only on body and region-body.
     */
    private void appendRule(StringBuilder builder, String selector, FontFamily family, TextSettings textSettings) {
        builder.append(selector);
        builder.append(" {\n");
        appendTextSettings(builder, family, textSettings);
        builder.append("}\n");
    }

    /**
     * body gets text settings, the layout margins and zero padding, so the spacing at the page
     * edge comes from the margins alone.
     */
    private void appendBodyRule(StringBuilder builder, String selector, FontFamily family, TextSettings textSettings, Margins margins) {
        builder.append(selector);
        builder.append(" {\n");
        appendTextSettings(builder, family, textSettings);
        appendMargins(builder, margins);
        // reset padding for body
        appendPaddingRules(builder, 0, 0, 0, 0);
        builder.append("}\n");
    }

    /**
     * These descriptors carry no !important; only the selector rules use it.
     */
    private void appendFontFace(StringBuilder builder, String fontName, FontFace fontFace) {
        builder.append("@font-face {\n");

        builder.append("font-family: \"");
        builder.append(fontName);
        builder.append("\";\n");

        appendFontWeight(builder, fontFace.getWeight());
        appendFontStyle(builder, fontFace.getStyle());

        appendSrc(builder, fontFace.getSource());

        builder.append("}\n");
    }

    /**
     * Emits bits 0-7 first, then bits 8-15, then bits 16-23, and drops the alpha byte; 0xFF336699
     * becomes rgb(153, 102, 51).
     */
    private void appendColor(StringBuilder builder, int color) {
        // color NOT including alpha specification
        builder.append("color:rgb(");
        builder.append(color & 0xFF);
        builder.append(", ");
        builder.append((color & 0xFF00) >> 8);
        builder.append(", ");
        builder.append((color & 0xFF0000) >> 16);
        builder.append(") !important;\n");

        // If font color is not black, background and border colors are forced as well
        if (color != (0xFF << 24) + 0) {
            // background without transparency
            builder.append("background:rgb(0, 0, 0) !important;\n");
            // appendTextSettings already leaves out opaque black, so on its calls the black
            // background and white border always come with the color rule.
            builder.append("background-color:rgb(0, 0, 0) !important;\n");
            // border without transparency
            builder.append("border-color:rgb(255, 255, 255) !important;\n");
        }
    }

    private void appendPaddingRules(StringBuilder builder, int left, int top, int right, int bottom) {
        builder.append("padding-left : " + left + "px !important;\n");
        builder.append("padding-top : " + top + "px !important;\n");
        builder.append("padding-right : " + right + "px !important;\n");
        builder.append("padding-bottom : " + bottom + "px !important;\n");
    }

    private void buildStyleSheet() {
        StringBuilder builder = new StringBuilder();

        if (layoutSettings != null) {
            if (fontFamily != null) {
                appendFontFaces(builder, fontFamily);
            }

            // reset margins
            builder.append("@page { \n");
            appendMarginRules(builder, 0, 0, 0, 0);
            builder.append(" }\n");

            builder.append("region-body { \n");
            // apply the layout margins
            appendMargins(builder, layoutSettings._margins);
            // reset paddings
            appendPaddingRules(builder, 0, 0, 0, 0);
            // end region body
            builder.append(" }\n");

            // reset paragraph margins
            builder.append("p { \n");
            appendMarginRules(builder, 0, 0, 0, 0);
            builder.append(" }\n");


            appendBodyRule(builder, "body", fontFamily, layoutSettings._textSettings, layoutSettings._margins);
            appendRule(builder, "body *[class]", fontFamily, layoutSettings._textSettings);
            appendRule(builder, "body *[class] *", fontFamily, layoutSettings._textSettings);
            appendRule(builder, "body *[class] *[class]", fontFamily, layoutSettings._textSettings);
            appendRule(builder, "body *[class] *[class] *", fontFamily, layoutSettings._textSettings);
            appendRule(builder, "body *[class] *[class] *[class]", fontFamily, layoutSettings._textSettings);
            appendRule(builder, "body *[class] *[class] *[class] *", fontFamily, layoutSettings._textSettings);

            // Image size is limited to the layout size minus the margins
            int compWidth = (int) (layoutSettings.size.getWidth() - (layoutSettings._margins.getLeftMargin() + layoutSettings._margins.getRightMargin())),
                    compHeight = (int) (layoutSettings.size.getHeight() - (layoutSettings._margins.getTopMargin() + layoutSettings._margins.getBottomMargin()));
            // For example, a 600x800 layout with 20px margins on every side gives max-width 560px
            // and max-height 760px; the int cast truncates any fraction.
            builder.append("img { max-height:" + compHeight + "px !important; max-width:" + compWidth + "px !important;}\n");
        }
        else {
            // Without a spec no font faces are written, even when a family is selected.
            builder.append("body { }");
        }

        try {
            // CSS encoding is utf 8
            styleBytes = builder.toString().getBytes("UTF-8");

            if (DebugLog.isEnabled()) {
                DebugLog.log(builder.toString());
            }
        } catch (UnsupportedEncodingException ignored) {
            // Reached only if UTF-8 is reported unsupported; the platform default charset then
            // encodes the text.
            styleBytes = builder.toString().getBytes();
        }
    }

    /**
     * Every family change rebuilds the sheet at once, so the bytes never lag behind the selected
     * family.
     */
    protected void applyFontFamily(FontFamily family) {
        this.fontFamily = family;
        buildStyleSheet();
    }

    /**
     * Registers a FontFamily under its lower-cased font name.
     *
     * @param fontFamily - FontFamily not null and not empty
     */
    public void addFontFamily(FontFamily fontFamily) {
        // Registering a name that is already present replaces the earlier family.
        fontFamilies.put(fontFamily.getFontName().toLowerCase(), fontFamily);
    }

    /**
     * Applies a registered font family regard this stylesheet builder.
     *
     * @param fontName - String not null and not empty
     */
    protected void selectFontFamily(String fontName) {
        // A null name throws NullPointerException at toLowerCase, so callers must pass a name.
        FontFamily fontFamily = fontFamilies.get(fontName.toLowerCase());

        // unknown names fall back to the default family
        if (fontFamily == null) {
            // Reached only for names that were never registered; "default" is put in by the
            // constructor, so this lookup finds a family.
            applyFontFamily(fontFamilies.get("default"));
        } else {
            applyFontFamily(fontFamily);
        }
    }

    public byte[] getStyleBytes() {
        return styleBytes;
    }

    /**
     * Method used for updating current layout settings for this style sheet builder.
     * After the new settings are in place they are used for generating a new style sheet.
     *
     * @param updateSpec - LayoutSpec
     */
    public void updateLayoutSettings(LayoutSpec updateSpec) {
        // The spec, its text settings and the font name must all be non-null, because
        // selectFontFamily lower-cases the name at once.
        this.layoutSettings = updateSpec;
        selectFontFamily(layoutSettings._textSettings.getFontName());
        buildStyleSheet();
    }
}
