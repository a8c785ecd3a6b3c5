package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

/**
 * A border of a shape written in WordprocessingML terms (style, width in eighths of a point,
 * colour), as a shape's left, top, right and bottom border properties hold it.
 */
public class WMLBorderProperty extends BorderProperty
{
    private static final long serialVersionUID = 1L;

    public WMLBorderProperty(int borderStyle, int size, ColorProperty color)
    {
        super(borderStyle, size, color);
    }
}
