/*
 * Abstract base for the spreadsheet undo commands, which persist themselves only through
 * save(RandomAccessFile) and a matching load in each subclass, identified by getCommandId. Both
 * Externalizable methods throw UnsupportedOperationException, so writing or reading a command
 * through Java object streams always fails.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;

public abstract class ExcelUndoCommand extends UndoCommand implements Command, Externalizable {
  private static final long serialVersionUID = 1L;
  
  @Override
  public abstract void save(RandomAccessFile fs) throws IOException;

  @Override
  public void readExternal(ObjectInput in) {
    // we are fully in charge of the serialization
    throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
  }

  @Override
  public void writeExternal(ObjectOutput out) {
    // we are fully in charge of the serialization
    throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
  }
  
  @Override
  public abstract int getCommandId();

}
