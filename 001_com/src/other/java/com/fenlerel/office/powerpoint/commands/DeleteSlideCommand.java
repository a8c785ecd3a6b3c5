/*
 * Removes the slide at a given index and keeps what undo needs to put it back. removeSlideAt reads
 * the slide from arc() and the values of Gm and Gn at that index before calling nt, while the
 * slide is still at that position. undo passes all three, with the index, to a. Only the index is
 * saved, and load calls removeSlideAt again on the loaded document.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.record.by;

public class DeleteSlideCommand extends PowerPointUndoCommand {
    int _atIdx;
    int _deletedHslfRecIdx;
    by _deletedPersistAtom;
    aj _deletedSlide;
    j _slideShow;

    public void removeSlideAt(j doc, int atIdx) {
        this._slideShow = doc;
        this._atIdx = atIdx;
        this._deletedSlide = this._slideShow.arc()[atIdx];
        this._deletedPersistAtom = this._slideShow.Gm(atIdx);
        this._deletedHslfRecIdx = this._slideShow.Gn(atIdx);
        this._slideShow.nt(atIdx);
    }

    /**
     * After clear, undo and redo cannot run until removeSlideAt or load sets these fields again.
     */
    public void clear() {
        this._slideShow = null;
        this._deletedSlide = null;
        this._deletedPersistAtom = null;
    }

    public void redo() {
        this._slideShow.nt(this._atIdx);
    }

    public void undo() {
        this._slideShow.a(this._atIdx, this._deletedSlide, this._deletedPersistAtom, this._deletedHslfRecIdx);
    }

    @Override
    public int getCommandId() {
        return 7;
    }

    @Override
    public void load(j doc, RandomAccessFile r) {
        try {
            removeSlideAt(doc, r.readInt());
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void save(RandomAccessFile r) {
        try {
            r.writeInt(this._atIdx);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
