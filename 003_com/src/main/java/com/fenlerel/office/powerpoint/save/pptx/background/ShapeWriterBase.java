package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.av;

/**
 * Writes one shape of a shape tree. The non-visual part (id, name, click action, placeholder) is
 * the same for every kind of shape.
 */
public abstract class ShapeWriterBase {
    protected CommonSlideWriter slideWriter;
    protected PptxExporter presentation;

    public ShapeWriterBase(CommonSlideWriter slideWriter) {
        this.slideWriter = slideWriter;
        this.presentation = slideWriter.getTimingWriter();
    }

    public abstract void writeShape(XmlWriter xml, w shape) throws OOXMLCanceledException, IOException;

    /**
     * The drawingml name of a placeholder type of the binary format, or null.
     */
    protected static String getPlaceholderType(int type) {
        switch (type) {
            case 1: case 13: case 17: return "title";
            case 2: case 6: case 12: case 14: case 18: return "body";
            case 3: case 15: return "ctrTitle";
            case 4: case 16: return "subTitle";
            case 5: case 11: return "sldImg";
            case 7: return "dt";
            case 8: return "sldNum";
            case 9: return "ftr";
            case 10: return "hdr";
            case 19: return "obj";
            case 20: return "chart";
            case 21: return "tbl";
            case 22: return "clipArt";
            case 23: return "dgm";
            case 24: return "media";
            case 26: return "pic";
            default: return null;
        }
    }

    /**
     * Writes nvSpPr (or the given non-visual element): cNvPr with the shape's new id and name and
     * its click action, the drawing element, and nvPr with the placeholder when there is one.
     */
    protected void writeNonVisualProperties(XmlWriter xml, byte[] propsTag, byte[] drawingTag, w shape)
            throws IOException {
        int id = slideWriter.assignShapeId(shape);
        xml.writeStartTag(propsTag);
        xml.writeOpenTagName("cNvPr".getBytes());
        xml.writeIntAttr("id".getBytes(), id);
        xml.writeStringAttr("name".getBytes(), shape.aJk() + " " + id);
        g link = shape.aJy();
        if (link != null) {
            xml.writeTagEnd();
            presentation.writeHyperlink(xml, link);
            xml.writeClosingTag("cNvPr".getBytes());
        } else {
            xml.writeEmptyTagEnd();
        }
        if (shape.aJl() == 202) {
            // A text box is marked as one, so that it is read back as a text box.
            xml.writeOpenTagName(drawingTag);
            xml.writeStringAttr("txBox".getBytes(), "1");
            xml.writeEmptyTagEnd();
        } else {
            xml.writeEmptyTag(drawingTag);
        }

        av placeholder = (shape instanceof at) ? ((at) shape).aLs() : null;
        if (placeholder != null) {
            xml.writeStartTag("nvPr".getBytes());
            xml.writeOpenTagName("ph".getBytes());
            String type = getPlaceholderType(placeholder.aMW());
            if (type != null) {
                xml.writeStringAttr("type".getBytes(), type);
            }
            if (placeholder.getPlacementId() > 0) {
                xml.writeIntAttr("idx".getBytes(), placeholder.getPlacementId());
            }
            xml.writeEmptyTagEnd();
            xml.writeClosingTag("nvPr".getBytes());
        } else {
            xml.writeEmptyTag("nvPr".getBytes());
        }
        xml.writeClosingTag(propsTag);
    }
}
