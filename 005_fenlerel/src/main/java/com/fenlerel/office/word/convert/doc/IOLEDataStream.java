/*
 * Contract for a positioned byte reader: seeking, position and remaining-length queries, and typed
 * reads declared to throw EOFStreamException.
 */
package com.fenlerel.office.word.convert.doc;

public interface IOLEDataStream
{
	// seek types
	public enum SeekType
	{
		begin, current, end
	}

	// abstract functions
	long seek(SeekType seekType, long offset);
	
	byte readByte() throws EOFStreamException;
	short readUnsignedByte() throws EOFStreamException;
	int readUnsignedShort() throws EOFStreamException;
	boolean isAtEnd();
	long remaining();
	int getInt() throws EOFStreamException;
	short getShort() throws EOFStreamException;
	long position();
	int read(byte buf[]);

	// the names the property readers use

	default byte getByte() throws EOFStreamException
	{
		// Each default method only delegates, so implementers supply just the abstract methods and
		// the aliases follow them.
		return readByte();
	}

	default short getUByte() throws EOFStreamException
	{
		return readUnsignedByte();
	}

	default int getUShort() throws EOFStreamException
	{
		return readUnsignedShort();
	}

	default boolean isEndOfStream()
	{
		return isAtEnd();
	}

	default boolean isEnd()
	{
		return isAtEnd();
	}
}
