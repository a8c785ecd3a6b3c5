/*
 * Bytes are read one at a time from the current position up to an exclusive end. duplicate makes
 * an independent reader that shares the array, starting at the same position.
 */
package com.fenlerel.util;

import java.io.EOFException;

/**
 * Reads a range of a byte array. Positions are indexes into the array.
 */
public class ByteInput implements SeekableInput
{
  private final byte[] data;
  private final int end;
  private int position;

  public ByteInput(byte[] data, int start, int end)
  {
    this.data = data;
    this.end = end;
    this.position = start;
  }

  @Override
  public byte readByte() throws EOFException
  {
    if (position >= end)
      throw new EOFException();
    return data[position++];
  }

  @Override
  public long getFilePointer()
  {
    return position;
  }

  @Override
  public void seek(long position)
  {
    // The position is not checked, so a seek past end makes the next readByte throw EOFException.
    this.position = (int) position;
  }

  @Override
  public ByteInput duplicate()
  {
    return new ByteInput(data, position, end);
  }
}
