/*
 * Removes the shape bound to the command from its sheet; undo hands that shape and its saved id
 * back to the document object. load reads the base state and deletes the shape again.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.w;

public class DeleteShapeCommand extends ShapeChangeCommand {
    w _shape;

    @Override
    public int getCommandId() {
        return 11;
    }

    public void deleteShape(w shape) {
        bindShape(shape);
        redo();
    }

    public void undo() {
        this._slideShow.a(this._sheetNo - 1, this._shape, getShapeId());
    }

    public void redo() {
        // Re-reads the bound shape on every redo, so a redo after load works without a prior
        // deleteShape call.
        this._shape = getShape();
        this._slideShow.a(this._sheetNo - 1, this._shape);
    }

    public void clear() {
    }

    @Override
    public void load(j doc, RandomAccessFile is) {
        super.load(doc, is);
        redo();
    }
}
