/*
 * Groups several undo commands into one step. redo runs them in insertion order and undo runs them
 * in reverse, so later changes are rolled back first. writeState writes each child's type id
 * followed by its own state and ends the list with -1; readState reads ids until -1, creates each
 * command with CommandFactory.create and lets it read its own state.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;

public class CompositeCommand extends ExcelUndoCommand
{
    /**
     * Set to null by clear, after which the composite cannot be used.
     */
    private ArrayList<ExcelUndoCommand> _commands = new ArrayList ();
    
    public void addCommand (ExcelUndoCommand command)
    {
        _commands.add (command);
    }
    
    @Override
    public int getTypeId()
    {
        return 6;
    }   

    @Override
    public void readState (ExcelViewer viewer, at workbook, RandomAccessFile input)
    {
        try
        {
            int typeId = input.readInt ();
            // -1 marks the end of the list written by writeState.
            while (typeId != -1)
            {
                UndoCommand command = CommandFactory.create (typeId);
                command.readState (viewer, workbook, input);
                // Children come back in the order they were written, which keeps redo and undo
                // order intact.
                addCommand ((ExcelUndoCommand) command);
                typeId = input.readInt ();
            }
        }
        catch (Throwable exception)
        {
            throw rethrow (exception);
        }
    }
  
    @Override
    public void writeState (RandomAccessFile output)
    {
        try
        {
            for (ExcelUndoCommand command : _commands)
            {
                output.writeInt (command.getTypeId ());
                command.writeState (output);
            }
            output.writeInt (-1);
        }
        catch (Throwable exception)
        {
            throw rethrow (exception);
        }
    }
    
    @Override
    public void clear ()
    {
        // Each child is cleared before the list itself is emptied.
        for (ExcelUndoCommand command : _commands)
        {
            command.clear ();
        }
        _commands.clear ();
        _commands = null;
    }
    
    @Override
    public void redo()
    {
        for (ExcelUndoCommand command : _commands)
        {
            command.redo ();
        }
    }
    
    @Override
    public void undo()
    {
        // Reverse order undoes the last applied change first.
        for (int i = _commands.size () - 1; i >= 0; -- i)
        {
            ExcelUndoCommand command = (ExcelUndoCommand) 
                    _commands.get (i);
            command.undo ();
        }
    }

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
