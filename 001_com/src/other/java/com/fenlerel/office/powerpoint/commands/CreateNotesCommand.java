/*
 * Sets the text of a slide's notes, creating the notes object and its first run when the slide has
 * none. setNotes and redo both go through ensureNotesRun and write _text to run 0, while undo
 * writes an empty string to that run. save stores the number from zf and the text, and load picks
 * the slide at that number minus one and applies the text again.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.r;

public class CreateNotesCommand extends PowerPointUndoCommand {
    aj _slide;
    String _text;

    public void setNotes(aj sl, String note) {
        this._slide = sl;
        this._text = note;
        ensureNotesRun(sl).setText(note);
    }

    // Creates the notes page and its text holder when missing.
    private at ensureNotesRun(aj slide) {
        r notes = slide.bpf();
        if (notes == null) {
            slide.arb().bwv();
            notes = slide.arb().a(true, false, null);
            slide.a(notes);
        }
        at[] runs = notes.bnF();
        if (runs == null || runs.length == 0) {
            notes.bnG();
            runs = notes.bnF();
        }
        return runs[0];
    }

    public void clear() {
        this._slide = null;
    }

    public void redo() {
        at notesTxt = ensureNotesRun(this._slide);
        notesTxt.setText(this._text);
        notesTxt.fk(-1, -1);
    }

    public void undo() {
        // Reads bpf() directly without ensureNotesRun, so it relies on setNotes or redo having
        // created the notes first.
        at notesTxt = this._slide.bpf().bnF()[0];
        notesTxt.setText("");
        notesTxt.fk(-1, -1);
    }

    @Override
    public int getCommandId() {
        return 9;
    }

    @Override
    public void load(j doc, RandomAccessFile r) {
        try {
            // The saved zf() value is one above the arc() index, hence the subtraction: a saved 1
            // selects arc()[0].
            setNotes(doc.arc()[r.readInt() - 1], r.readUTF());
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void save(RandomAccessFile r) {
        try {
            r.writeInt(this._slide.zf());
            r.writeUTF(this._text);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * True when the slide has no notes object or that object has no runs; the text inside a run is
     * not checked.
     */
    public static boolean isNotesEmpty(aj slide) {
        boolean empty = true;
        r notes = slide.bpf();
        if (notes != null) {
            at[] runs = notes.bnF();
            if (runs != null && runs.length != 0) {
                empty = false;
            }
        }
        return empty;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
