/*
 * Parses a VML roundrect element into a Shape of type 7 and hands it to a ShapeConsumer when the
 * element ends. At the start tag the arcsize attribute is stored. computeArcRect then turns it,
 * together with the shape's origin and extent, into an inner rectangle, which is kept as property
 * 2110 of a path container. Child stroke elements go to a StrokeHandler whose callbacks write into
 * graphicsProperties, and a later path result keeps the earlier 2110 array. The shape receives the
 * collected properties only in endElement, and only visible shapes are passed on.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class RoundRectShapeHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback {
    protected Shape shape;
    protected WeakReference<ShapeConsumer> parentCallback;

    public RoundRectShapeHandler(ShapeConsumer parentCallback, DocxWriterContext context) {
        super(-5, "roundrect", context);
        assert parentCallback != null;
        this.parentCallback = new WeakReference<>(parentCallback);
        // Creates the sub-schema for key -5 on first need and replaces its "stroke" entry with a
        // StrokeHandler bound to this instance.
        HashMap<String, HandlerEntry> subSchema = sSchema.get(Integer.valueOf(-5));
        if (subSchema == null) {
            subSchema = new HashMap<>();
            sSchema.put(Integer.valueOf(-5), subSchema);
        }
        subSchema.put("stroke", new HandlerEntry(new StrokeHandler(this, context)));
    }

    // Rectangle inset so that its corners lie on the rounded corner arcs.
    public static ArrayList<RectElement> computeArcRect(double arcSize, SizeProperty ext, PointProperty position) {
        // The radius is the shorter side times arcSize.
        float radius = (float) ((ext.getWidth() > ext.getHeight() ? ext.getHeight() : ext.getWidth()) * arcSize);
        float diameter = radius * 2.0f;
        // offset = radius - diameter / (2 * sqrt 2), about 0.293 * radius, truncated to an int.
        // For example, a shorter side of 1000 and arcSize 0.2 give radius 200, diameter 400, 400 / 2.828 =
        // 141.42, so the offset is 58.
        int offset = (int) (radius - Math.sqrt(diameter * diameter / 2.0f) / 2.0d);
        // Returns a list holding one rectangle. With position (100, 100), extent 1000 by 1500 and
        // arcSize 0.2, the offset of 58 gives (158, 158, 1042, 1542). An arcSize of 0 gives offset
        // 0, so the rectangle equals the shape bounds.
        ArrayList<RectElement> arcRects = new ArrayList<>();
        arcRects.add(new RectElement(position.getX() + offset, position.getY() + offset, position.getX() + ext.getWidth() - offset, position.getY() + ext.getHeight() - offset));
        return arcRects;
    }

    @Override
    public void onFillProperties(FillProperties fillProperties) {
        this.graphicsProperties.setProperty(GraphicsProperties.textPath, new ContainerProperty(fillProperties));
    }

    @Override
    public void onPathReady(PathProperties pathProperties) {
        // A path result from a child element would otherwise drop the arc rectangles stored by
        // startElement. Any 2110 array in the current path container is therefore copied into the
        // incoming properties, overriding a 2110 they already carry.
        ContainerProperty prevPathContainer = (ContainerProperty) this.graphicsProperties.getProperty(GraphicsProperties.path3d);
        if (prevPathContainer != null) {
            ArrayProperty prevArcRectArray = (ArrayProperty) ((PathProperties) prevPathContainer.getProperties()).getProperty(2110);
            if (prevArcRectArray != null) {
                pathProperties.setProperty(2110, prevArcRectArray);
            }
        }
        this.graphicsProperties.setProperty(GraphicsProperties.path3d, new ContainerProperty(pathProperties));
    }

    @Override
    public void onStrokeReady(StrokeProperties strokeProperties) {
        this.graphicsProperties.setProperty(GraphicsProperties.textBox, new ContainerProperty(strokeProperties));
    }

    @Override
    public void startElement(String namespace, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException {
        super.startElement(namespace, atts, handler);
        this.shape = new Shape(7);
        // The arcsize attribute is stored under the GraphicsProperties.opacity key and read back
        // from there below as the arcSize factor.
        ValueParser.setDoubleProperty(getAttributeValue(atts, "arcsize", handler), this.graphicsProperties, GraphicsProperties.opacity);
        // Origin and extent fall back to GraphicsProperties.defaults when no value has been set.
        PointProperty origin = (PointProperty) this.graphicsProperties.getProperty(GraphicsProperties.origin);
        if (origin == null) {
            origin = (PointProperty) GraphicsProperties.defaults.getProperty(GraphicsProperties.origin);
        }
        SizeProperty ext = (SizeProperty) this.graphicsProperties.getProperty(GraphicsProperties.extent);
        if (ext == null) {
            ext = (SizeProperty) GraphicsProperties.defaults.getProperty(GraphicsProperties.extent);
        }
        ArrayList<RectElement> arcRects = computeArcRect(((DoubleProperty) this.graphicsProperties.getProperty(GraphicsProperties.opacity)).getValue(), ext, origin);
        // A new path container holding only the arc rectangles replaces any earlier path3d entry.
        PathProperties pathProperties = new PathProperties();
        pathProperties.setProperty(2110, new ArrayProperty<>(arcRects));
        this.graphicsProperties.setProperty(GraphicsProperties.path3d, new ContainerProperty(pathProperties));
    }

    @Override
    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException {
        super.endElement(handler);
        // Properties are attached only here, after child callbacks have run; invisible shapes are
        // not passed to the consumer.
        this.shape.setProperties(this.graphicsProperties);
        if (this.visible) {
            this.parentCallback.get().accept(this.shape);
        }
    }
}
