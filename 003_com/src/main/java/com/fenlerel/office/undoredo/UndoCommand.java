package com.fenlerel.office.undoredo;

import java.io.Serializable;

/**
 * One change of a document that can be taken back and done again.
 */
public abstract class UndoCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void undo();

	public abstract void redo();

	/**
	 * Lets go of what the command holds, once it can no longer be undone or redone.
	 */
	public abstract void clear();
}
