package com.fenlerel.office.word.convert.doc.usermodel;

import com.fenlerel.util.DynamicByteArray;

/**
 * A table cell descriptor (TC80) as a row definition lists it: the cell flags, with the width type
 * in bits 9 to 11, the preferred width, and the cell's top, left, bottom and right borders (Brc80;
 * -1, nil, is no border).
 */
public class TableCellDescriptor
{
    private static final int WIDTH_TYPE_MASK = 0x0E00;

    private short flags;
    private short width;
    private int[] borders = { -1, -1, -1, -1 };

    public void setWidthType(short widthType)
    {
        flags = (short) ((flags & ~WIDTH_TYPE_MASK) | ((widthType << 9) & WIDTH_TYPE_MASK));
    }

    public void setWidth(short width)
    {
        this.width = width;
    }

    public void setBorders(int top, int left, int bottom, int right)
    {
        borders = new int[] { top, left, bottom, right };
    }

    public void reset()
    {
        flags = 0;
        width = 0;
        borders = new int[] { -1, -1, -1, -1 };
    }

    public void writeTo(DynamicByteArray out)
    {
        out.writeShort(flags);
        out.writeShort(width);
        for (int border = 0; border < 4; border++)
            out.writeInt(borders[border]);
    }
}
