/*
 * Inserts a freeform shape, built from a bounding rectangle and a ShapePath, onto a sheet as an
 * undoable command, and styles its fill and line from a ShapeStyle. insertShape stores its inputs
 * and runs redo. redo creates the shape through the document object, styles it and keeps it in
 * _shape for undo. save writes the base data, then the style, the four bounds, the path size and
 * the path commands. load reads them back in the same order, rebuilds the path and calls redo, so
 * save and load must change together.
 */
package com.fenlerel.office.powerpoint.commands;

import android.graphics.RectF;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.ShapePath;

import java.io.RandomAccessFile;
import java.util.Vector;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.e;
import org.apache.poi.hslf.model.w;

public class InsertFreeformShapeCommand extends ShapeChangeCommand {
    RectF _bounds;
    ShapePath _path;
    w _shape;
    int _shapeType;
    /**
     * Style that redo reads each time it rebuilds the shape; insertShape or load must set it
     * before any redo runs.
     */
    private ShapeStyle _sp;

    @Override
    public int getCommandId() {
        return 17;
    }

    public w insertShape(int sheetNo, j doc, RectF bounds, ShapePath path, ShapeStyle sp) {
        this._slideShow = doc;
        // The sheet number is kept one-based and every call into the document subtracts one again,
        // so a sheetNo of 0 is stored as 1 and passed on as 0.
        this._sheetNo = sheetNo + 1;
        this._shape = null;
        this._bounds = bounds;
        this._path = path;
        this._sp = sp;
        // redo has to come before bindShape, because _shape stays null until redo assigns it.
        redo();
        bindShape(this._shape);
        return this._shape;
    }

    public void undo() {
        this._slideShow.a(this._sheetNo - 1, this._shape);
    }

    public void redo() {
        // Each redo makes a new shape object and replaces _shape with it, so undo always acts on
        // the shape from the latest redo.
        e shape = this._slideShow.a(this._sheetNo - 1, this._bounds, this._path);
        this._shape = shape;
        shape.setHasFill(this._sp.hasFill);
        if (this._sp.hasFill) {
            ColorValue cv = new ColorValue(this._sp.fillColor);
            shape.i(cv);
            shape.boi().ff(0);
        }
        shape.setHasLine(this._sp.hasLine);
        if (this._sp.hasLine) {
            shape.E(this._sp.lineWidth);
            shape.Ee(this._sp.lineStyle);
            ColorValue cv2 = new ColorValue(this._sp.lineColor);
            shape.h(cv2);
        }
    }

    public void clear() {
    }

    @Override
    public void save(RandomAccessFile is) {
        try {
            super.save(is);
            is.writeBoolean(this._sp.hasFill);
            is.writeInt(this._sp.fillColor);
            is.writeBoolean(this._sp.hasLine);
            is.writeFloat(this._sp.lineWidth);
            is.writeInt(this._sp.lineStyle);
            is.writeInt(this._sp.lineColor);
            is.writeFloat(this._bounds.left);
            is.writeFloat(this._bounds.top);
            is.writeFloat(this._bounds.right);
            is.writeFloat(this._bounds.bottom);
            is.writeInt(this._path.getWidth());
            is.writeInt(this._path.getHeight());
            // Reads the commands of subpath 0, so the path needs at least one subpath, and every
            // element is cast to PathCommand2.
            Vector pcmds = ((ShapePath.SubPath) this._path.getSubPaths().get(0)).getCommands();
            is.writeInt(pcmds.size());
            for (int i = 0; i < pcmds.size(); i++) {
                ShapePath.PathCommand2 pcmd2 = (ShapePath.PathCommand2) pcmds.get(i);
                is.writeInt(pcmd2.commandType);
                // A null params array is written as a count of 0, and load turns a count of 0 back
                // into null, so an empty array and null both come back as null.
                if (pcmd2.params == null) {
                    is.writeInt(0);
                } else {
                    is.writeInt(pcmd2.params.length);
                    for (int k = 0; k < pcmd2.params.length; k++) {
                        // writeUTF prefixes each string with a two-byte length, so each parameter
                        // must encode to at most 65535 bytes.
                        is.writeUTF(pcmd2.params[k]);
                    }
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void load(j doc, RandomAccessFile is) {
        try {
            super.load(doc, is);
            this._sp = new ShapeStyle();
            this._sp.hasFill = is.readBoolean();
            this._sp.fillColor = is.readInt();
            this._sp.hasLine = is.readBoolean();
            this._sp.lineWidth = is.readFloat();
            this._sp.lineStyle = is.readInt();
            this._sp.lineColor = is.readInt();
            this._bounds = new RectF();
            this._bounds.left = is.readFloat();
            this._bounds.top = is.readFloat();
            this._bounds.right = is.readFloat();
            this._bounds.bottom = is.readFloat();
            this._path = new ShapePath();
            int w = is.readInt();
            int h = is.readInt();
            // The saved width and height go to init before any command is added to the path.
            this._path.init(w, h, false, true);
            int len = is.readInt();
            for (int i = 0; i < len; i++) {
                ShapePath.PathCommand2 pcmd2 = new ShapePath.PathCommand2();
                pcmd2.commandType = is.readInt();
                int ptslen = is.readInt();
                if (ptslen == 0) {
                    pcmd2.params = null;
                } else {
                    pcmd2.params = new String[ptslen];
                    for (int j = 0; j < ptslen; j++) {
                        pcmd2.params[j] = is.readUTF();
                    }
                }
                this._path.addCommand(pcmd2);
            }
            // Recreates the shape on the loaded document, so the command ends in its applied
            // state.
            redo();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Style for a new freeform shape: no fill and a line of width 1.75 by default; the copy
     * constructor copies all six fields.
     */
    public static class ShapeStyle {
        public int fillColor = -16777216;
        public boolean hasFill = false;
        public boolean hasLine = true;
        public int lineColor = -16777216;
        public int lineStyle = 0;
        public float lineWidth = 1.75f;

        public ShapeStyle() {
        }

        public ShapeStyle(ShapeStyle sp) {
            this.hasLine = sp.hasLine;
            this.lineWidth = sp.lineWidth;
            this.lineStyle = sp.lineStyle;
            this.lineColor = sp.lineColor;
            this.hasFill = sp.hasFill;
            this.fillColor = sp.fillColor;
        }
    }
}
