/*
 * Lets a command write its data, read it back against an editor, and report its type code.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.c.d;

public interface CommandSerializer {
	
	public void load(d editor, RandomAccessFile input) throws IOException;
	public void save(RandomAccessFile output) throws IOException;
	
	public int getType();
}
