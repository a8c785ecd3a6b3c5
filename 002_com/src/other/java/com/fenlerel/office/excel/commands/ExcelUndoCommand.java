package com.fenlerel.office.excel.commands;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;

/**
 * Base class for undoable commands whose state is written and replayed through
 * the excel custom synchronization instead of Java serialization.
 */
public abstract class ExcelUndoCommand extends UndoCommand implements StateCommand, Externalizable
{
    @Override
    public abstract void writeState(RandomAccessFile ra);
    @Override
    public abstract int getTypeId();
    
    /**
     * Both Externalizable methods always throw, so these commands cannot go through object
     * streams; state moves only through writeState and readState.
     */
    @Override
    public void writeExternal(ObjectOutput out)
    {
        throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
    }

    @Override
    public void readExternal(ObjectInput in)
    {
        throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
    }
    
    private static final long serialVersionUID = 1L;   
}
