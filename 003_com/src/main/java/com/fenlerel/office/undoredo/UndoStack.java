package com.fenlerel.office.undoredo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The commands that can be undone, newest last, and those undone that can be redone.
 */
public class UndoStack implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<UndoCommand> undoList = new ArrayList<UndoCommand>();
	private final ArrayList<UndoCommand> redoList = new ArrayList<UndoCommand>();

	public void push(UndoCommand command) {
		undoList.add(command);
	}

	/**
	 * Undoes the newest command and makes it the next to redo.
	 */
	public void undo() {
		if (undoList.isEmpty()) {
			return;
		}
		UndoCommand command = undoList.remove(undoList.size() - 1);
		command.undo();
		redoList.add(command);
	}

	/**
	 * Redoes the command undone last.
	 */
	public void redo() {
		if (redoList.isEmpty()) {
			return;
		}
		UndoCommand command = redoList.remove(redoList.size() - 1);
		command.redo();
		undoList.add(command);
	}

	public boolean canUndo() {
		return !undoList.isEmpty();
	}

	public boolean canRedo() {
		return !redoList.isEmpty();
	}

	public UndoCommand peekUndo() {
		return undoList.isEmpty() ? null : undoList.get(undoList.size() - 1);
	}

	public UndoCommand peekRedo() {
		return redoList.isEmpty() ? null : redoList.get(redoList.size() - 1);
	}

	/**
	 * Drops the commands that could be redone.
	 */
	public void clearRedo() {
		for (UndoCommand command : redoList) {
			command.clear();
		}
		redoList.clear();
	}

	public void clear() {
		clearRedo();
		for (UndoCommand command : undoList) {
			command.clear();
		}
		undoList.clear();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Undo:\n");
		for (UndoCommand command : undoList) {
			builder.append(command).append('\n');
		}
		builder.append("Redo:\n");
		for (UndoCommand command : redoList) {
			builder.append(command).append('\n');
		}
		return builder.toString();
	}
}
