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
	
	byte readByte();
	short readShort();
	int readInt();
	boolean readBoolean();
	long readLong();
	int getInt();
	short getShort();
	long position();
	int read(byte buf[]);
}
