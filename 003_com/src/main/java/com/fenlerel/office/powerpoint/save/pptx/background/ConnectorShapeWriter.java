/*
 * Turns one connector shape into a cxnSp element: it opens the tag, writes the non-visual block
 * under nvCxnSpPr and cNvCxnSpPr, then the inherited shape properties, and closes the tag. No text
 * body is written.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;

import org.apache.poi.hslf.b.w;

/**
 * Writes a connector (straight, bent or curved) as cxnSp: the shape properties of an autoshape,
 * without text.
 */
public class ConnectorShapeWriter extends ShapeWriter {
    private static final byte[] CXN_SP = "cxnSp".getBytes();

    public ConnectorShapeWriter(CommonSlideWriter slideWriter) {
        super(slideWriter);
    }

    /**
     * getTagName returns the same bytes that writeShape opens and closes, so the two names cannot
     * drift apart.
     */
    @Override
    protected byte[] getTagName() {
        return CXN_SP;
    }

    @Override
    public void writeShape(XmlWriter xml, w shape) throws OOXMLCanceledException, IOException {
        xml.writeStartTag(CXN_SP);
        // The non-visual block must come before spPr, as the cxnSp schema orders them.
        writeNonVisualProperties(xml, "nvCxnSpPr".getBytes(), "cNvCxnSpPr".getBytes(), shape);
        writeShapeProperties(xml, shape);
        xml.writeClosingTag(CXN_SP);
    }
}
