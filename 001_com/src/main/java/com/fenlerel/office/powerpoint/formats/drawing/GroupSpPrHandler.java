/*
 * Handles a group's grpSpPr element by passing the shape info to the general shape properties
 * handler, with no behavior of its own.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.shape.ShapePropertiesHandler;

public class GroupSpPrHandler extends ShapePropertiesHandler
{
    public GroupSpPrHandler(ShapeInfo context)
    {
        super(context);
    }
}
