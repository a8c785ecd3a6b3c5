package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.geometry.GeometryTypeNames;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.c;

/**
 * Writes an autoshape or text box as sp: its properties (transform, preset geometry, fill and
 * line) and its text, one paragraph per carriage return.
 */
public class ShapeWriter extends ShapeWriterBase {
    private static final byte[] SP = "sp".getBytes();
    private static final byte[] SP_PR = "spPr".getBytes();
    private static final byte[] TX_BODY = "txBody".getBytes();
    private static final byte[] PARAGRAPH = "p".getBytes();
    private static final byte[] RUN = "r".getBytes();
    private static final byte[] TEXT = "t".getBytes();
    private static final byte[] RUN_PROPERTIES = "rPr".getBytes();

    public ShapeWriter(CommonSlideWriter slideWriter) {
        super(slideWriter);
    }

    protected byte[] getTagName() {
        return SP;
    }

    @Override
    public void writeShape(XmlWriter xml, w shape) throws OOXMLCanceledException, IOException {
        xml.writeStartTag(getTagName());
        writeNonVisual(xml, shape);
        writeShapeProperties(xml, shape);
        if (shape instanceof at) {
            writeTextBody(xml, (at) shape);
        }
        xml.writeClosingTag(getTagName());
    }

    protected void writeNonVisual(XmlWriter xml, w shape) throws IOException {
        writeNonVisualProperties(xml, "nvSpPr".getBytes(), "cNvSpPr".getBytes(), shape);
    }

    protected void writeShapeProperties(XmlWriter xml, w shape) throws IOException {
        xml.writeStartTag(SP_PR);
        presentation.writeTransform(xml, shape);

        // Shapes without a preset (freeforms, text boxes) are written as rectangles.
        String preset = GeometryTypeNames.getGeometryName(shape.aJl());
        if (preset == null) {
            preset = "rect";
        }
        xml.pushNamespaceByName(SlideWriterBase.DRAWINGML_NS);
        xml.writeOpenTagName("prstGeom".getBytes());
        xml.writeStringAttr("prst".getBytes(), preset);
        xml.writeTagEnd();
        xml.writeEmptyTag("avLst".getBytes());
        xml.writeClosingTag("prstGeom".getBytes());
        xml.popNamespace();

        presentation.writeFill(xml, shape);
        if (shape instanceof ah) {
            presentation.writeLine(xml, (ah) shape);
        }
        xml.writeClosingTag(SP_PR);
    }

    /**
     * The hyperlink that covers the start of the run, or null.
     */
    private static g findLink(c run) {
        g[] links = run.aKT();
        if (links != null) {
            for (g link : links) {
                if (link != null && link.aIx() <= run.getStartIndex()
                        && run.getStartIndex() < link.getEndIndex()) {
                    return link;
                }
            }
        }
        return null;
    }

    private void writeRun(XmlWriter xml, c run, String text) throws IOException {
        xml.writeStartTag(RUN);
        presentation.writeRunProperties(xml, RUN_PROPERTIES, run, findLink(run));
        xml.writeStartTag(TEXT);
        xml.writeText(text);
        xml.writeClosingTag(TEXT);
        xml.writeClosingTag(RUN);
    }

    protected void writeTextBody(XmlWriter xml, at shape) throws IOException {
        ar text = shape.aLn();
        if (text == null) {
            return;
        }
        xml.writeStartTag(TX_BODY);
        xml.pushNamespaceByName(SlideWriterBase.DRAWINGML_NS);

        xml.writeOpenTagName("bodyPr".getBytes());
        // 0 top, 1 middle, 2 bottom; 3 to 5 the same, centered horizontally
        int anchor = shape.getVerticalAlignment();
        if (anchor >= 0 && anchor <= 5) {
            xml.writeStringAttr("anchor".getBytes(), new String[] {"t", "ctr", "b"}[anchor % 3]);
            if (anchor >= 3) {
                xml.writeFlagAttr("anchorCtr".getBytes(), true);
            }
        }
        xml.writeEmptyTagEnd();
        xml.writeEmptyTag("lstStyle".getBytes());

        boolean paragraphOpen = false;
        boolean anyParagraph = false;
        c[] runs = text.aKR();
        for (int i = 0; runs != null && i < runs.length; i++) {
            c run = runs[i];
            String runText = run.aKQ();
            int start = 0;
            for (int pos = 0; pos <= runText.length(); pos++) {
                char ch = pos < runText.length() ? runText.charAt(pos) : 0;
                boolean end = pos == runText.length();
                if (!end && ch != '\r' && ch != '\n' && ch != '\u000b') {
                    continue;
                }
                if (!paragraphOpen && (pos > start || !end)) {
                    xml.writeStartTag(PARAGRAPH);
                    presentation.writeParagraphProperties(xml, "pPr".getBytes(), run, false);
                    paragraphOpen = true;
                    anyParagraph = true;
                }
                if (pos > start) {
                    writeRun(xml, run, runText.substring(start, pos));
                }
                if (!end) {
                    if (ch == '\u000b') {
                        // a line break inside the paragraph
                        xml.writeStartTag("br".getBytes());
                        presentation.writeRunProperties(xml, RUN_PROPERTIES, run, null);
                        xml.writeClosingTag("br".getBytes());
                    } else {
                        xml.writeClosingTag(PARAGRAPH);
                        paragraphOpen = false;
                    }
                }
                start = pos + 1;
            }
        }
        if (paragraphOpen) {
            xml.writeClosingTag(PARAGRAPH);
        } else if (!anyParagraph) {
            // a text body holds at least one paragraph
            xml.writeEmptyTag(PARAGRAPH);
        }

        xml.popNamespace();
        xml.writeClosingTag(TX_BODY);
    }
}
