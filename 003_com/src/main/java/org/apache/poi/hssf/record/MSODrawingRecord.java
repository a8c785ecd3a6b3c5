package org.apache.poi.hssf.record;

import java.util.ArrayList;

import com.fenlerel.office.excel.drawing.DrawingObject;

/**
 * The shapes of one MSODRAWING record of a sheet, read into drawing objects. The sheet writes them
 * back through the drawing writer, which builds the Escher records from the objects.
 */
public final class MSODrawingRecord extends Record {

    public static final short sid = 0xEC;

    private final ArrayList<DrawingObject> shapes;

    public MSODrawingRecord(ArrayList<DrawingObject> shapes) {
        this.shapes = shapes;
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
        throw new UnsupportedOperationException("The shapes of a sheet are written by the drawing writer");
    }

    @Override
    public int getRecordSize() {
        throw new UnsupportedOperationException("The shapes of a sheet are written by the drawing writer");
    }

    @Override
    public short getSid() {
        return sid;
    }
}
