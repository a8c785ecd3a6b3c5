/*
 * Adds a shape of a given type to a sheet as an undoable command. insertShape stores the one-based
 * sheet number and the type, then runs redo, which creates the shape through fq and calls
 * setHasLine(true) and Et(0). It then binds the shape, and undo passes that shape to a. save
 * writes the type before the base data, and load reads them in that order before running redo.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.a_2;
import org.apache.poi.hslf.model.w;

public class InsertAutoShapeCommand extends ShapeChangeCommand {
    w _shape;
    int _shapeType;

    @Override
    public int getCommandId() {
        return 16;
    }

    public w insertShape(int sheetNo, j doc, int shapeType) {
        this._slideShow = doc;
        this._sheetNo = sheetNo + 1;
        this._shape = null;
        this._shapeType = shapeType;
        redo();
        // bindShape has to follow redo, because _shape is null until redo assigns the new shape.
        bindShape(this._shape);
        return this._shape;
    }

    public void undo() {
        this._slideShow.a(this._sheetNo - 1, this._shape);
    }

    public void redo() {
        a_2 shape = this._slideShow.fq(this._sheetNo - 1, this._shapeType);
        shape.setHasLine(true);
        shape.Et(0);
        this._shape = shape;
    }

    public void clear() {
    }

    @Override
    public void save(RandomAccessFile is) {
        try {
            is.writeInt(this._shapeType);
            super.save(is);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void load(j doc, RandomAccessFile is) {
        try {
            this._shapeType = is.readInt();
            super.load(doc, is);
            redo();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
