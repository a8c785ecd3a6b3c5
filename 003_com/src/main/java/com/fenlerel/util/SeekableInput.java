package com.fenlerel.util;

import java.io.IOException;

/**
 * Byte input with a position that can be read and set; duplicate gives an independent reader at
 * the same position.
 */
public interface SeekableInput
{
  /**
   * Throws EOFException at the end of the input.
   */
  byte readByte() throws IOException;

  long getFilePointer() throws IOException;

  void seek(long position) throws IOException;

  SeekableInput duplicate();
}
