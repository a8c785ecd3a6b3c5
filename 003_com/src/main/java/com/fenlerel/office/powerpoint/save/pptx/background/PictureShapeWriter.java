/*
 * Writes one picture as a pic element in schema order: the non-visual block, a blip fill built
 * from the picture's aIn() data, then spPr holding the transform, a fixed rect preset geometry and
 * the line.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;

import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.w;

/**
 * Writes a picture as pic: the picture itself as a blip fill related to its image part, then its
 * transform, a rectangle and its line.
 */
public class PictureShapeWriter extends ShapeWriterBase {
    private static final byte[] PIC = "pic".getBytes();
    private static final byte[] SP_PR = "spPr".getBytes();

    public PictureShapeWriter(CommonSlideWriter slideWriter) {
        super(slideWriter);
    }

    @Override
    public void writeShape(XmlWriter xml, w shape) throws OOXMLCanceledException, IOException {
        // The cast requires that only picture shapes reach this method; any other shape throws
        // ClassCastException.
        u picture = (u) shape;
        xml.writeStartTag(PIC);
        writeNonVisualProperties(xml, "nvPicPr".getBytes(), "cNvPicPr".getBytes(), shape);
        presentation.writeBlipFill(xml, picture.aIn(), shape);

        xml.writeStartTag(SP_PR);
        presentation.writeTransform(xml, shape);
        // prstGeom is in the DrawingML namespace, which is pushed only for the geometry and popped
        // before writeLine.
        xml.pushNamespaceByName(SlideWriterBase.DRAWINGML_NS);
        xml.writeOpenTagName("prstGeom".getBytes());
        xml.writeStringAttr("prst".getBytes(), "rect");
        // writeTagEnd keeps prstGeom open so that the empty avLst, meaning no adjust values, goes
        // inside it.
        xml.writeTagEnd();
        xml.writeEmptyTag("avLst".getBytes());
        xml.writeClosingTag("prstGeom".getBytes());
        xml.popNamespace();
        presentation.writeLine(xml, picture);
        xml.writeClosingTag(SP_PR);
        xml.writeClosingTag(PIC);
    }
}
