/*
 * Groups undo commands so they act as one: redo runs them in insertion order, and undo runs them
 * in reverse so that each one undoes against the state the later ones left. save writes each
 * child's command id followed by its state and ends with -1. load reads ids until that -1,
 * building each child through CommandFactory and letting it load itself.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.an;

public class CompositeCommand extends ExcelUndoCommand
{
	private ArrayList<ExcelUndoCommand> _commands = new ArrayList<ExcelUndoCommand>();

	public CompositeCommand()
	{
	}

	@Override
	public void load(ExcelViewer activity, an workbook, RandomAccessFile in) throws IOException
	{
		int commandId = in.readInt();

		while (commandId != -1)
		{
			Command savedCommand = CommandFactory.create(commandId);
			savedCommand.load(activity, workbook, in);
			add((ExcelUndoCommand)savedCommand);
			commandId = in.readInt();
		}
	}

	public void add(ExcelUndoCommand command)
	{
		_commands.add(command);
	}

	@Override
	public void save(RandomAccessFile out) throws IOException
	{
		for (ExcelUndoCommand command : _commands)
		{
			out.writeInt(command.getCommandId());
			command.save(out);
		}
		out.writeInt(-1); // end tag
	}

	@Override
	public void clear()
	{
		for (ExcelUndoCommand command : _commands)
		{
			command.clear();
		}
		_commands.clear();
		// The list itself is dropped, so the composite holds no commands after clear.
		_commands = null;
	}

	@Override
	public void undo()
	{
		int id = _commands.size() - 1;
		while (id >= 0)
		{
			_commands.get(id).undo();
			id--;
		}
	}

	@Override
	public void redo()
	{
		for (ExcelUndoCommand command : _commands)
		{
			command.redo();
		}
	}

	@Override
	public int getCommandId()
	{
		return 6;
	}
}
