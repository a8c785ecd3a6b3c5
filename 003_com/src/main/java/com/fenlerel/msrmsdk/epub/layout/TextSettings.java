/*
 * Holds text appearance: font color, background color, font size, font name, line spacing,
 * alignment and a page-number flag. The copy constructor copies every field, and equals and
 * hashCode cover all seven. Only the font name, size, line spacing and alignment feed
 * LayoutPagination's settings key, so the colors and the flag change equality here but not which
 * pagination is used.
 */
package com.fenlerel.msrmsdk.epub.layout;

import java.io.Serializable;

public class TextSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private int _fontColor;
    private int _backgroundColor;
    private int _fontSize;
    private String _fontName;
    /**
     * Nullable: equals treats two nulls as equal, and the settings key prints null as "null".
     */
    private Integer _lineSpacing;
    private TextAlignment _textAlignment;
    private boolean _showPageNumbers;

    /**
     * Throws NullPointerException for a null argument; the copy ends up with the source's values
     * in every field.
     */
    public TextSettings(TextSettings textSettings) {
        _fontColor = 0;
        _backgroundColor = 16777215;
        _showPageNumbers = false;
        _fontName = textSettings._fontName;
        _fontSize = textSettings._fontSize;
        _fontColor = textSettings._fontColor;
        _backgroundColor = textSettings._backgroundColor;
        _lineSpacing = textSettings._lineSpacing;
        _textAlignment = textSettings._textAlignment;
        _showPageNumbers = textSettings._showPageNumbers;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TextSettings other = (TextSettings) obj;
        if (_backgroundColor != other._backgroundColor)
            return false;
        if (_fontColor != other._fontColor)
            return false;
        if (_fontName == null) {
            if (other._fontName != null)
                return false;
        } else if (!_fontName.equals(other._fontName))
            return false;
        if (_fontSize != other._fontSize)
            return false;
        // Integer is compared with equals, since the same value may be held in different objects.
        if (_lineSpacing == null) {
            if (other._lineSpacing != null)
                return false;
        } else if (!_lineSpacing.equals(other._lineSpacing))
            return false;
        if (_showPageNumbers != other._showPageNumbers)
            return false;
        if (_textAlignment != other._textAlignment)
            return false;
        return true;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _backgroundColor;
        result = prime * result + _fontColor;
        result = prime * result
                + ((_fontName == null) ? 0 : _fontName.hashCode());
        result = prime * result + _fontSize;
        result = prime * result
                + ((_lineSpacing == null) ? 0 : _lineSpacing.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (_showPageNumbers ? 1231 : 1237);
        result = prime * result
                + ((_textAlignment == null) ? 0 : _textAlignment.hashCode());
        return result;
    }

    public String getFontName() {
        return _fontName;
    }

    public int getFontSize() {
        return _fontSize;
    }

    public int getFontColor() {
        return _fontColor;
    }

    public Integer getLineSpacing() {
        return _lineSpacing;
    }

    public TextAlignment getTextAlignment() {
        return _textAlignment;
    }

    public boolean isShowPageNumbers() {
        return _showPageNumbers;
    }

}
