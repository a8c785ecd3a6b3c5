/*
 * Copies the slide at a position through Gl and treats the copy as sitting at the next index.
 * duplicateSlideAt reads Gm and Gn at idx + 1 and keeps them with the new slide. redo inserts
 * those at _pos + 1 and undo calls nt there. Only _pos is saved, and load repeats the duplication
 * on the loaded document.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.record.by;

public class DuplicateSlideCommand extends PowerPointUndoCommand {
    int _newHslfRecIdx;
    by _newPersistAtom;
    aj _newSlide;
    int _pos;
    j _slideShow;

    public void duplicateSlideAt(j doc, int idx) {
        this._slideShow = doc;
        this._pos = idx;
        this._newSlide = this._slideShow.Gl(idx);
        // fd receives one more than the copy's index: for idx 0 the copy is read at index 1 and fd
        // gets 2.
        this._newSlide.fd(idx + 2);
        this._newPersistAtom = this._slideShow.Gm(idx + 1);
        this._newHslfRecIdx = this._slideShow.Gn(idx + 1);
    }

    public void clear() {
        this._slideShow = null;
        this._newSlide = null;
        this._newPersistAtom = null;
    }

    public void redo() {
        this._slideShow.a(this._pos + 1, this._newSlide, this._newPersistAtom, this._newHslfRecIdx);
    }

    public void undo() {
        this._slideShow.nt(this._pos + 1);
    }

    @Override
    public int getCommandId() {
        return 8;
    }

    @Override
    public void load(j doc, RandomAccessFile r) {
        try {
            duplicateSlideAt(doc, r.readInt());
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void save(RandomAccessFile r) {
        try {
            r.writeInt(this._pos);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
