package com.fenlerel.office.word.convert.rtf.handlers.borders;

import com.fenlerel.office.word.documentModel.properties.ColorProperty;

/**
 * Receives the border controls: startBorder picks the border that the style, width and colour
 * controls after it describe.
 */
public interface BorderListener
{
    public void startBorder(int type);

    public void setBorderStyle(Integer style);

    /**
     * Width in eighths of a point.
     */
    public void setBorderWidth(int width);

    public void setBorderColor(ColorProperty color);
}
