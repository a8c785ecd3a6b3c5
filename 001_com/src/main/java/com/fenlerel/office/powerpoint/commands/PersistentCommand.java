/*
 * Contract for undo commands that are saved to a file and loaded back, keyed by an int id.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;

public interface PersistentCommand 
{  
  public int getCommandId ();
  public void load (j slideShow, RandomAccessFile file);
  public void save (RandomAccessFile file);
}
