/*
 * Dispatches the children of a shape properties element (transform, custom or preset geometry,
 * each fill kind, line and effect list) to handlers that all write into the same ShapeInfo.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.shape.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.GradientFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.PatternFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.SolidFillHandler;
import com.fenlerel.office.powerpoint.formats.drawing.ShadowEffectsHandler;

public class ShapePropertiesHandler extends MappedElementHandler
{
    public ShapePropertiesHandler(final ShapeInfo shapeInfo) {
        super(null);
        // Each handler is built once here and reused for every matching child of every element
        // this handler parses, so any state a handler keeps carries over between elements. All
        // rules use namespace id -1000, and the effect list handler comes from the presentation
        // drawing package.
        childEntries = new ElementRule[] {
            new ElementRule(-1000, "xfrm", new TransformParser(shapeInfo)),
            new ElementRule(-1000, "custGeom", new GeometryParser(shapeInfo)),
            new ElementRule(-1000, "prstGeom", new PresetGeometryHandler(shapeInfo)),
            new ElementRule(-1000, "noFill", new NoFillHandler(shapeInfo)),
            new ElementRule(-1000, "solidFill", new SolidFillHandler(shapeInfo)),
            new ElementRule(-1000, "gradFill", new GradientFillHandler(shapeInfo)),
            new ElementRule(-1000, "blipFill", new BlipFillHandler(shapeInfo)),
            new ElementRule(-1000, "pattFill", new PatternFillHandler(shapeInfo)),
            new ElementRule(-1000, "ln", new LinePropertiesHandler(shapeInfo)),
            new ElementRule(-1000, "effectLst", new ShadowEffectsHandler(shapeInfo))
        };
    }
}
