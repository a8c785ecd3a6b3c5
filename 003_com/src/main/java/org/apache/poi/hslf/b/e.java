/*
 * Turns a parsed custom geometry into freeform shape properties and builds a drawable path back
 * from those properties. The custom-geometry overload writes the vertices as 8-byte x, y elements
 * and the segment commands as 2-byte elements into the property table. It also sets the geometry
 * bounds to the geometry's width and height. The two static decoders read these arrays back. The
 * path builder walks the segment commands over the vertices with one vertex cursor shared by every
 * command, then maps geometry space onto the shape bounds.
 */
package org.apache.poi.hslf.b;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.OOXML.shape.CustomGeometry;
import com.fenlerel.office.pdfExport.PdfPath;

import org.apache.poi.a.k;
import org.apache.poi.util.LittleEndian;

/**
 * A freeform shape: its outline is the path of its vertices (property 325) and segment commands
 * (property 326), in the space given by the geometry bounds (properties 320 to 323).
 */
public class e extends AutoShape {

    protected e(k container, w parent) {
        super(container, parent);
    }

    public e(w parent, boolean isChild) {
        super(0, parent, false, isChild);
    }

    /**
     * Takes the outline from a parsed custom geometry: the vertices (property 325), the segment
     * commands (property 326) and the geometry bounds (properties 320 to 323).
     */
    public void a(CustomGeometry owner) {
        // With no points nothing is written, so any outline the shape already has stays.
        if (owner == null || owner.pointCount == 0) {
            return;
        }
        // The vertices and segments go into the shape property table (-4085); without that table
        // there is nowhere to store them.
        org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -4085);
        if (opt == null) {
            return;
        }
        org.apache.poi.a.b vertices = new org.apache.poi.a.b((short) 325, false, null);
        // Each element holds x in bytes 0 to 3 and y in bytes 4 to 7; the owner's points are
        // interleaved, so point i is at i*2 and i*2+1.
        vertices.xQ(8);
        vertices.xO(owner.pointCount);
        vertices.xP(owner.pointCount);
        byte[] element = new byte[8];
        for (int i = 0; i < owner.pointCount; i++) {
            LittleEndian.r(element, 0, owner.points[i * 2]);
            LittleEndian.r(element, 4, owner.points[i * 2 + 1]);
            vertices.i(i, element);
        }
        org.apache.poi.a.b segments = new org.apache.poi.a.b((short) 326, false, null);
        segments.xQ(2);
        segments.xO(owner.segmentCount);
        segments.xP(owner.segmentCount);
        byte[] segment = new byte[2];
        for (int i = 0; i < owner.segmentCount; i++) {
            LittleEndian.E(segment, 0, owner.segments[i]);
            segments.i(i, segment);
        }
        opt.S((short) 325);
        opt.S((short) 326);
        opt.a(vertices);
        opt.a(segments);
        // The table is kept in property id order after the two arrays are added.
        opt.sortProperties();
        // The geometry space runs from 0,0 to the owner's width and height, so drawing scales the
        // owner's coordinates onto the shape bounds.
        d((short) 320, 0);
        d((short) 321, 0);
        d((short) 322, owner.width);
        d((short) 323, owner.height);
    }

    private static int[] a(org.apache.poi.a.j property) {
        if (!(property instanceof org.apache.poi.a.b)) {
            return new int[0];
        }
        org.apache.poi.a.b array = (org.apache.poi.a.b) property;
        int count = array.aGE();
        // Elements of 8 or more bytes are read as two 4-byte values; smaller ones as two 2-byte
        // values.
        int size = org.apache.poi.a.b.G(array.aGG());
        byte[] element = new byte[Math.max(size, 1)];
        int[] values = new int[count * 2];
        for (int i = 0; i < count; i++) {
            array.h(i, element);
            if (size >= 8) {
                values[i * 2] = LittleEndian.Q(element, 0);
                values[i * 2 + 1] = LittleEndian.Q(element, 4);
            } else {
                values[i * 2] = LittleEndian.O(element, 0);
                values[i * 2 + 1] = LittleEndian.O(element, 2);
            }
        }
        return values;
    }

    private static int[] b(org.apache.poi.a.j property) {
        if (!(property instanceof org.apache.poi.a.b)) {
            return new int[0];
        }
        org.apache.poi.a.b array = (org.apache.poi.a.b) property;
        int count = array.aGE();
        // The buffer is at least 2 bytes, so a 2-byte value can always be read from it.
        byte[] element = new byte[Math.max(org.apache.poi.a.b.G(array.aGG()), 2)];
        int[] segments = new int[count];
        for (int i = 0; i < count; i++) {
            array.h(i, element);
            segments[i] = LittleEndian.P(element, 0);
        }
        return segments;
    }

    /**
     * The vertices (property 325) as x, y pairs in the geometry space.
     */
    public int[] getVertices() {
        return a(ag((short) 325));
    }

    /**
     * The segment commands (property 326): type in the top three bits, count in the rest.
     */
    public int[] getSegmentInfo() {
        return b(ag((short) 326));
    }

    /**
     * Builds the path in the geometry space, then maps it onto bounds. Without vertices the shape
     * is drawn as its preset.
     */
    @Override
    public t a(RectF bounds, ShapeRenderer renderer) {
        int[] points = a(ag((short) 325));
        if (points.length == 0) {
            return super.a(bounds, renderer);
        }
        int[] segments = b(ag((short) 326));
        PdfPath path = renderer.createPdfCanvas();
        int point = 0;
        // point is the index of the next unused vertex; each command below advances it past the
        // vertices it consumes.
        int count = points.length / 2;
        if (segments.length == 0) {
            // without segment info the vertices form one open polyline
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    path.moveTo(points[0], points[1]);
                } else {
                    path.lineTo(points[i * 2], points[i * 2 + 1]);
                }
            }
        }
        for (int segment : segments) {
            // The command is split into a type (top three bits) and a repeat count. For example,
            // 0x2001 gives type 1 with repeat 1, which is one cubic curve using three vertices.
            // 0x0005 gives type 0 with repeat 5, which is five lines.
            int type = segment >> 13;
            int repeat = segment & 0x1FFF;
            switch (type) {
                case 0:
                    // A repeat of 0 still draws one line; the loop stops early once the vertices
                    // run out.
                    for (int i = 0; i < Math.max(repeat, 1) && point < count; i++, point++) {
                        path.lineTo(points[point * 2], points[point * 2 + 1]);
                    }
                    break;
                case 1:
                    // Each curve consumes three vertices (two control points and the end point)
                    // and is drawn only when all three exist.
                    for (int i = 0; i < Math.max(repeat, 1) && point + 2 < count; i++, point += 3) {
                        path.cubicTo(points[point * 2], points[point * 2 + 1], points[point * 2 + 2],
                            points[point * 2 + 3], points[point * 2 + 4], points[point * 2 + 5]);
                    }
                    break;
                case 2:
                    // A move consumes one vertex; its repeat count is ignored.
                    if (point < count) {
                        path.moveTo(points[point * 2], points[point * 2 + 1]);
                        point++;
                    }
                    break;
                case 3:
                    path.close();
                    break;
                default:
                    // end, escapes and client escapes draw nothing
                    break;
            }
        }
        float left = e((short) 320, 0);
        float top = e((short) 321, 0);
        // Missing bounds default to the space 0 to 21600 on both axes.
        float right = e((short) 322, 21600);
        float bottom = e((short) 323, 21600);
        Matrix matrix = new Matrix();
        float width = right - left;
        float height = bottom - top;
        // Example: with geometry 0 to 21600 and bounds 100 wide starting at left 50, x = 10800
        // maps to 10800 * 100 / 21600 + 50 = 100. A zero width or height keeps a scale of 1
        // instead of dividing by zero.
        matrix.setTranslate(-left, -top);
        matrix.postScale(width == 0 ? 1 : bounds.width() / width, height == 0 ? 1 : bounds.height() / height);
        matrix.postTranslate(bounds.left, bounds.top);
        PdfPath mapped = renderer.createPdfCanvas();
        path.transformInto(matrix, mapped);
        return new t(mapped);
    }
}
