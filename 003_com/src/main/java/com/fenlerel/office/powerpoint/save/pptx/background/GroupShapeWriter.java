/*
 * Writes a group shape as grpSp and recurses into it. After the non-visual block, grpSpPr carries
 * only the transform. Each child from aJE() is then handed back to the slide writer's writeShape,
 * so a nested group or picture is written by whichever writer the slide writer picks.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;

/**
 * Writes a group as grpSp: its transform with the children's coordinate space, then each of its
 * shapes through the slide writer.
 */
public class GroupShapeWriter extends ShapeWriterBase {
    private static final byte[] GRP_SP = "grpSp".getBytes();
    private static final byte[] GRP_SP_PR = "grpSpPr".getBytes();

    public GroupShapeWriter(CommonSlideWriter slideWriter) {
        super(slideWriter);
    }

    @Override
    public void writeShape(XmlWriter xml, w shape) throws OOXMLCanceledException, IOException {
        xml.writeStartTag(GRP_SP);
        writeNonVisualProperties(xml, "nvGrpSpPr".getBytes(), "cNvGrpSpPr".getBytes(), shape);
        xml.writeStartTag(GRP_SP_PR);
        presentation.writeTransform(xml, shape);
        xml.writeClosingTag(GRP_SP_PR);
        // This cast requires that only group shapes reach this method; any other shape throws
        // ClassCastException. Children are written in aJE() order, after grpSpPr.
        for (w child : ((y) shape).aJE()) {
            slideWriter.writeShape(xml, child);
        }
        xml.writeClosingTag(GRP_SP);
    }
}
