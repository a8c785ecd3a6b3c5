/*
 * Fills a ShapeInfo from a transform element. The start tag gives the rotation, converted by
 * UnitConverter.convertAngle, and the horizontal and vertical flips. The off and ext children
 * reach OffsetSetter and ExtSetter, which divide by the slide's custom range index when one is set
 * and otherwise convert with UnitConverter.convertEmu. The chOff and chExt children store the
 * child offset and extent unconverted.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.util.UnitConverter;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: TransformParser </p>
 * <p> Description: Parses rotation, flips, offset and extent of a shape </p>
 **************************************/
public class TransformParser extends MappedElementHandler {

    public TransformParser(final ShapeInfo model) {
        super(null);
        shape = model;
        ElementRule[] elements = {
            new ElementRule(-1000, "off", new PointIntHandler(new OffsetSetter(model))),
            new ElementRule(-1000, "ext", new SizeParser(new ExtSetter(model))),
            new ElementRule(-1000, "chOff", new PointIntHandler(new ChildOffsetSetter(model))),
            new ElementRule(-1000, "chExt", new SizeParser(new ChildExtSetter(model))),
        };
        childElements = elements;
    }

    @Override
    public void startElement(String itemName, Attributes atts, BaseOoxmlHandler ctx) {
        // An absent attribute leaves the shape's rotation or flip as it was. A non-integer rot
        // throws NumberFormatException.
        String rot = getAttribute(atts, "rot", ctx);
        if (rot!=null) {
            int angle = Integer.parseInt(rot);
            angle = UnitConverter.convertAngle(angle);
            shape.setRotation(angle);
        }
        String flipStr = getAttribute(atts, "flipH", ctx);
        if (flipStr!=null)
            shape.setFlipH(com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(flipStr));
        flipStr = getAttribute(atts, "flipV", ctx);
        if (flipStr!=null)
            shape.setFlipV(com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(flipStr));
        super.startElement(itemName, atts, ctx);
    }

    ShapeInfo   shape;

    /**
     * Origin and size use the same rule, so both end up in one unit.
     */
    static class OffsetSetter implements PointIntHandler.IntOffsetListener
    {
        ShapeInfo   shape;
        OffsetSetter(ShapeInfo model) {shape = model;}

        public void setOffset(int x, int y) {
            // With a custom range set, both values are divided by its index using integer division
            // and the EMU conversion is skipped: x=1000 with range 3 gives 333.
            if (shape.getSlide()!=null && shape.getSlide().isCustomRangeSet()) {
                int range = shape.getSlide().getCustomRangeIndex();
                x = x/range;
                y = y/range;
                shape.setOrigin(x, y);
            }
            else {
                x = UnitConverter.convertEmu(x);
                y = UnitConverter.convertEmu(y);
                shape.setOrigin(x, y);
            }
        }
    }

    static class ExtSetter implements SizeParser.SizeListener
    {
        ShapeInfo   shape;
        ExtSetter(ShapeInfo model) {shape = model;}

        /**
         * Follows the same rule as OffsetSetter: cx=9000 and cy=4500 with range 4 give a size of
         * 2250 by 1125.
         */
        public void onSize(int cx, int cy) {
            if (shape.getSlide()!=null && shape.getSlide().isCustomRangeSet()) {
                int range = shape.getSlide().getCustomRangeIndex();
                cx = cx/range;
                cy = cy/range;
                shape.setSize(cx, cy);
            }
            else {
                cx = UnitConverter.convertEmu(cx);
                cy = UnitConverter.convertEmu(cy);
                shape.setSize(cx, cy);
            }
        }
    }

    static class ChildOffsetSetter implements PointIntHandler.IntOffsetListener
    {
        ShapeInfo   shape;
        ChildOffsetSetter(ShapeInfo model) {shape = model;}

        /**
         * Child coordinates are stored as read, with neither range division nor unit conversion.
         */
        public void setOffset(int x, int y) {
            shape.setChildOffset(x, y);
        }
    }

    static class ChildExtSetter implements SizeParser.SizeListener
    {
        ShapeInfo   shape;
        ChildExtSetter(ShapeInfo model) {shape = model;}

        /**
         * Stored as read, the same as the child offset.
         */
        public void onSize(int cx, int cy) {
            shape.setChildExtent(cx, cy);
        }
    }
}
