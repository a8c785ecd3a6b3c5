package com.fenlerel.office.undoredo;

import java.util.ArrayList;

/**
 * A group of commands undone and redone as one step: undo runs them newest first, redo in the
 * order they were added.
 */
public class CombinedUndoCommand extends UndoCommand {
	private static final long serialVersionUID = 1L;

	private final ArrayList<UndoCommand> commands = new ArrayList<UndoCommand>();

	public void add(UndoCommand command) {
		commands.add(command);
	}

	/**
	 * The newest command of the group of the given class, or null.
	 */
	public <T extends UndoCommand> T getCommand(Class<T> commandClass) {
		for (int i = commands.size() - 1; i >= 0; i--) {
			UndoCommand command = commands.get(i);
			if (commandClass.isInstance(command)) {
				return commandClass.cast(command);
			}
		}
		return null;
	}

	@Override
	public void undo() {
		for (int i = commands.size() - 1; i >= 0; i--) {
			commands.get(i).undo();
		}
	}

	@Override
	public void redo() {
		for (UndoCommand command : commands) {
			command.redo();
		}
	}

	@Override
	public void clear() {
		for (UndoCommand command : commands) {
			command.clear();
		}
		commands.clear();
	}
}
