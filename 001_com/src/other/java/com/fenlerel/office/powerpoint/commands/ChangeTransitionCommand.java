/*
 * Records a change to one slide's transition effect and direction and replays it as undo and redo.
 * setTransition saves the prior values once, from Gj and Gi, and applies the new pair through ai.
 * undo and redo pass the old or the new pair to ai again. save and load keep the five ints in a
 * fixed order, and load restores the values without applying them.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;

public class ChangeTransitionCommand extends PowerPointUndoCommand {
    int _oldTransitionDirection;
    int _oldTransitionEffect;
    int _slideIndex;
    j _slideShow;
    int _transitionDirection;
    int _transitionEffect;

    public void setTransition(j slideShow, int slideIndex, int transitionEffect, int direction) {
        // Only the first call records the slide, the index and the prior values, so undo goes back
        // to the state before that first call; each call records its effect and direction for redo.
        if (this._slideShow == null) {
            this._slideShow = slideShow;
            this._slideIndex = slideIndex;
            this._oldTransitionDirection = this._slideShow.Gj(slideIndex);
            this._oldTransitionEffect = this._slideShow.Gi(slideIndex);
        }
        this._transitionEffect = transitionEffect;
        this._transitionDirection = direction;
        // Only checked when assertions are enabled; later calls must target the same slide index
        // as the first one.
        assert this._slideIndex == slideIndex;
        this._slideShow.ai(slideIndex, transitionEffect, direction);
    }

    @Override
    public void save(RandomAccessFile os) {
        try {
            os.writeInt(this._slideIndex);
            os.writeInt(this._oldTransitionEffect);
            os.writeInt(this._oldTransitionDirection);
            os.writeInt(this._transitionEffect);
            os.writeInt(this._transitionDirection);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void load(j doc, RandomAccessFile is) {
        try {
            this._slideShow = doc;
            this._slideIndex = is.readInt();
            this._oldTransitionEffect = is.readInt();
            this._oldTransitionDirection = is.readInt();
            this._transitionEffect = is.readInt();
            this._transitionDirection = is.readInt();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public int getCommandId() {
        return 14;
    }

    public void undo() {
        this._slideShow.ai(this._slideIndex, this._oldTransitionEffect, this._oldTransitionDirection);
    }

    public void redo() {
        this._slideShow.ai(this._slideIndex, this._transitionEffect, this._transitionDirection);
    }

    /**
     * Dropping the document reference means undo and redo need it set again, and the next
     * setTransition then records fresh prior values.
     */
    public void clear() {
        this._slideShow = null;
    }

    /**
     * Compares against the values from before the first call: with old effect 3, setting 5 and
     * then 3 again at the same direction gives false.
     */
    public boolean hasChanged() {
        return this._oldTransitionDirection != this._transitionDirection || this._oldTransitionEffect != this._transitionEffect;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
