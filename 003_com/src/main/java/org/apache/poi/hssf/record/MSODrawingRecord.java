package org.apache.poi.hssf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.escher.DrawingWriter;

/**
 * The shapes of one MSODRAWING record of a sheet, read into drawing objects. The sheet writes them
 * back through the drawing writer, which builds the Escher records from the objects; serialize
 * does the same for the record alone: its shape containers, in MSODRAWING and CONTINUE records.
 */
public final class MSODrawingRecord extends Record {

    public static final short sid = 0xEC;

    private final ArrayList<DrawingObject> shapes;

    /** the pictures the shapes refer to, or null */
    private final ImageCache images;

    public MSODrawingRecord(ArrayList<DrawingObject> shapes) {
        this(shapes, null);
    }

    public MSODrawingRecord(ArrayList<DrawingObject> shapes, ImageCache images) {
        this.shapes = shapes;
        this.images = images;
    }

    /** The shapes. */
    public ArrayList<DrawingObject> baA() {
        return shapes;
    }

    /** Whether the record starts a group: its first shape is a group. */
    public boolean baB() {
        return shapes != null && !shapes.isEmpty() && shapes.get(0) != null && shapes.get(0).isGroup();
    }

    /** Whether the shape is one of the record's shapes. */
    public boolean s(DrawingObject shape) {
        return shapes != null && shapes.contains(shape);
    }

    /** Whether the shape is one of the record's shapes or inside one of its groups. */
    public boolean t(DrawingObject shape) {
        if (shapes == null)
            return false;
        for (DrawingObject d : shapes) {
            if (contains(d, shape))
                return true;
        }
        return false;
    }

    private static boolean contains(DrawingObject parent, DrawingObject shape) {
        if (parent == shape)
            return true;
        if (parent == null)
            return false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (contains(parent.getChildAt(i), shape))
                return true;
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        byte[] bytes = toBytes();
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return bytes.length;
    }

    @Override
    public int getRecordSize() {
        return toBytes().length;
    }

    /** The shape containers of the shapes, as the drawing writer puts them in the records. */
    private byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (shapes == null || shapes.isEmpty())
            return out.toByteArray();
        ShapeSelector selector = new ShapeSelector();
        for (DrawingObject shape : shapes) {
            if (shape instanceof CellShape)
                selector.addShape((CellShape) shape);
            else if (shape != null)
                selector.addDrawingObject(shape);
        }
        DrawingWriter writer = new DrawingWriter();
        writer.addShapeAnchor(selector, null);
        try {
            writer.writeDrawing(out, images != null ? images : new ImageCache(null), selector, shapes, (short) 0, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    @Override
    public short getSid() {
        return sid;
    }
}
