package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.geometry.GeometryTypeNames;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;

import java.io.IOException;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.e;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.o;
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

        xml.pushNamespaceByName(SlideWriterBase.DRAWINGML_NS);
        if (shape instanceof e && ((e) shape).getVertices().length > 0) {
            writeCustomGeometry(xml, (e) shape);
        } else {
            // Shapes without a preset (text boxes) are written as rectangles, without adjust values.
            String preset = GeometryTypeNames.getGeometryName(shape.aJl());
            xml.writeOpenTagName("prstGeom".getBytes());
            xml.writeStringAttr("prst".getBytes(), preset != null ? preset : "rect");
            xml.writeTagEnd();
            if (preset != null) {
                writeAdjustValues(xml, shape);
            } else {
                xml.writeEmptyTag("avLst".getBytes());
            }
            xml.writeClosingTag("prstGeom".getBytes());
        }
        xml.popNamespace();

        presentation.writeFill(xml, shape);
        if (shape instanceof ah) {
            presentation.writeLine(xml, (ah) shape);
        }
        xml.writeClosingTag(SP_PR);
    }

    /**
     * avLst: the adjust values set on the shape (properties 327 to 336) as the .pptx reader
     * (ShapeConverter.applyAdjustments) takes them back: 100000ths of the 21600 unit space, or
     * 60000ths of a degree for an angle; "adj" where the preset has one value (not a connector's).
     */
    private void writeAdjustValues(XmlWriter xml, w shape) throws IOException {
        xml.writeStartTag("avLst".getBytes());
        o preset = o.yw(shape.aJl());
        int count = preset == null ? 0 : preset.getAdjustCount();
        for (int i = 0; i < 10; i++) {
            org.apache.poi.a.aa property = shape.ad((short) (327 + i));
            if (property == null) {
                continue;
            }
            // homePlate and chevron keep the mirrored value
            int value = shape.aJl() == 15 || shape.aJl() == 55 ? 21600 - property.aHr() : property.aHr();
            xml.writeOpenTagName("gd".getBytes());
            boolean single = count == 1 && !(this instanceof ConnectorShapeWriter);
            xml.writeStringAttr("name".getBytes(), single ? "adj" : "adj" + (i + 1));
            xml.writeStringAttr("fmla".getBytes(), "val " + (preset != null && (preset.yC(i) & 1) != 0
                    ? UnitConverter.toAngleUnits(value) : Math.round(value * 100000f / 21600)));
            xml.writeEmptyTagEnd();
        }
        xml.writeClosingTag("avLst".getBytes());
    }

    private static void writePoint(XmlWriter xml, int[] points, int index, int left, int top)
            throws IOException {
        xml.writeOpenTagName("pt".getBytes());
        xml.writeIntAttr("x".getBytes(), points[index * 2] - left);
        xml.writeIntAttr("y".getBytes(), points[index * 2 + 1] - top);
        xml.writeEmptyTagEnd();
    }

    private static void writePathCommand(XmlWriter xml, String command, int[] points, int first,
            int count, int left, int top) throws IOException {
        xml.writeStartTag(command.getBytes());
        for (int i = 0; i < count; i++) {
            writePoint(xml, points, first + i, left, top);
        }
        xml.writeClosingTag(command.getBytes());
    }

    /**
     * A freeform's outline as custGeom: one path in the geometry space (properties 320 to 323),
     * from the vertices and the segment commands (0 line, 1 curve, 2 move, 3 close); without
     * segment commands the vertices form one open polyline.
     */
    private void writeCustomGeometry(XmlWriter xml, e shape) throws IOException {
        int[] points = shape.getVertices();
        int[] segments = shape.getSegmentInfo();
        int count = points.length / 2;
        int left = shape.e((short) 320, 0);
        int top = shape.e((short) 321, 0);
        int right = shape.e((short) 322, 21600);
        int bottom = shape.e((short) 323, 21600);

        xml.writeStartTag("custGeom".getBytes());
        xml.writeEmptyTag("avLst".getBytes());
        xml.writeEmptyTag("gdLst".getBytes());
        xml.writeEmptyTag("ahLst".getBytes());
        xml.writeEmptyTag("cxnLst".getBytes());
        xml.writeEmptyElement("rect".getBytes(), "l".getBytes(), "l".getBytes(), "t".getBytes(), "t".getBytes(),
                "r".getBytes(), "r".getBytes(), "b".getBytes(), "b".getBytes());
        xml.writeStartTag("pathLst".getBytes());
        xml.writeOpenTagName("path".getBytes());
        xml.writeIntAttr("w".getBytes(), right - left);
        xml.writeIntAttr("h".getBytes(), bottom - top);
        xml.writeTagEnd();
        int point = 0;
        if (segments.length == 0) {
            for (int i = 0; i < count; i++) {
                writePathCommand(xml, i == 0 ? "moveTo" : "lnTo", points, i, 1, left, top);
            }
        }
        for (int segment : segments) {
            int type = segment >> 13;
            int repeat = Math.max(segment & 0x1FFF, 1);
            switch (type) {
                case 0:
                    for (int i = 0; i < repeat && point < count; i++, point++) {
                        writePathCommand(xml, point == 0 ? "moveTo" : "lnTo", points, point, 1, left, top);
                    }
                    break;
                case 1:
                    for (int i = 0; i < repeat && point + 2 < count; i++, point += 3) {
                        writePathCommand(xml, "cubicBezTo", points, point, 3, left, top);
                    }
                    break;
                case 2:
                    if (point < count) {
                        writePathCommand(xml, "moveTo", points, point, 1, left, top);
                        point++;
                    }
                    break;
                case 3:
                    xml.writeEmptyTag("close".getBytes());
                    break;
                default:
                    // end, escapes and client escapes draw nothing
                    break;
            }
        }
        xml.writeClosingTag("path".getBytes());
        xml.writeClosingTag("pathLst".getBytes());
        xml.writeClosingTag("custGeom".getBytes());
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
        ar text = shape.getTextRun();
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
