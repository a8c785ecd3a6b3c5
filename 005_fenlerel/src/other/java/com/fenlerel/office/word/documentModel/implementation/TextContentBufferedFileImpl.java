/*
 * Stores text in a random-access file as big-endian 16-bit chars, character i at byte offset 2*i,
 * and reads it back through per-thread cached chunks of 16384 chars. appendText encodes into a
 * shared 32768-byte buffer and writes at the current end, tops up any cached chunk that covers the
 * old end, and only then raises the length. charAt, getChars and getString take the calling
 * thread's chunk, reload it from the file under the object lock when it holds a different chunk
 * index, and copy chars out. The file, buffer and caches are transient, so after deserialization
 * setFile must be called before any read or write.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TextContentBufferedFileImpl
  implements ITextContent
{
  private static final long serialVersionUID = -1080976653068306723L;
  int _textLength;
  transient RandomAccessFile file;
  transient byte[] buffer;
  transient ThreadLocal<TextChunk> chunkLocal;
  transient ArrayList<WeakReference<TextChunk>> chunkRefs;

  public TextContentBufferedFileImpl(RandomAccessFile file)
  {
    initialize(file);
  }

  private void initialize(RandomAccessFile file) {
    assert (file != null);
    this.file = file;
    // 32768 bytes hold exactly 16384 chars, one full chunk, so loadChunk can read a whole chunk
    // into this buffer.
    this.buffer = new byte[32768];
    this.chunkLocal = new ThreadLocal<>();
    this.chunkRefs = new ArrayList<>();
  }

  @Override
  public void setText(CharSequence text)
  {
    appendText(text, 0);
  }

  public void appendText(CharSequence text, int sourceStart) {
    // Serializes whole appends; readers never take this lock, so they cannot deadlock against it.
    synchronized (this.chunkRefs) {
    synchronized (this) {
      try {
        // Appends always start at the current end: a length of 100 chars seeks to byte 200.
        this.file.seek(this._textLength << 1);
        int bufferPos = 0;
        for (int i = sourceStart; i < text.length(); ++i) {
          char c = text.charAt(i);
          // High byte first: 'A' (0x0041) is written as 0x00 then 0x41; loadChunk reverses this
          // order.
          this.buffer[(bufferPos++)] = (byte)(c >> 8);
          this.buffer[(bufferPos++)] = (byte)c;
          if (bufferPos == 32768) {
            this.file.write(this.buffer);
            bufferPos = 0;
          }
        }
        if (bufferPos > 0)
          this.file.write(this.buffer, 0, bufferPos);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }

    synchronized (this.chunkLocal) {
      // Only the chunk holding the old end can be partly filled in a cache. Example: a length of
      // 20000 gives chunk 1; chars beyond its 16384 slots are not cached here and are read from
      // the file when their chunk is loaded.
      int firstModifiedChunk = this._textLength / 16384;

      for (int i = 0; i < this.chunkRefs.size(); ++i) {
        TextChunk chunk = this.chunkRefs.get(i).get();
        if (chunk != null) {
          synchronized (chunk) {
            if (chunk.chunkIndex == firstModifiedChunk) {
              for (int j = sourceStart; (
                (chunk.usedLength < 16384) && (j < text.length())); ++j) {
                chunk.chars[chunk.usedLength] = text.charAt(j);
                ++chunk.usedLength;
              }
            }
          }
        } else {
          // The thread owning this chunk is gone, so its cleared reference is dropped; the
          // decrement keeps the entry that shifts into slot i from being skipped.
          this.chunkRefs.remove(i);
          --i;
        }
      }
    }
    synchronized (this) {
      // The length is raised last, so the chars counted by the new length are already in the file
      // and in the caches.
      this._textLength += text.length() - sourceStart;
    }
    }
  }

  @Override
  public char charAt(int index)
  {
    assert (index < this._textLength);
    // Example: index 40000 lies in chunk 2, at offset 40000 - 32768 = 7232 within it.
    int chunkIndex = index / 16384;
    TextChunk chunk = getLocalChunk();
    synchronized (chunk) {
      if (chunk.chunkIndex != chunkIndex)
        loadChunk(chunk, chunkIndex);
      int chunkCharIndex = index - chunk.chunkIndex * 16384;

      assert ((chunkCharIndex < chunk.usedLength) && (chunkCharIndex >= 0));
      return chunk.chars[chunkCharIndex];
    }
  }

  private void loadChunk(TextChunk chunk, int chunkIndex) {
    int textStart = chunkIndex * 16384;
    try {
      synchronized (this) {
        this.file.seek(textStart << 1);
        // The last chunk may be partial: a length of 20000 and chunk 1 give min(16384, 3616) =
        // 3616 chars, or 7232 bytes.
        int textRemaining = Math.min(16384, this._textLength - textStart);
        this.file.read(this.buffer, 0, textRemaining << 1);
        chunk.usedLength = 0;
        while (chunk.usedLength < textRemaining) {
          // Rebuilds each char from its two bytes; the 0xFF masks stop a negative byte from
          // sign-extending into the high bits.
          chunk.chars[chunk.usedLength] = (char)(((this.buffer[(chunk.usedLength << 1)] & 0xFF) << 8) + (this.buffer[((chunk.usedLength << 1) + 1)] & 0xFF));

          ++chunk.usedLength;
        }
        // The index is set only after the chars are filled, so the chunk never claims an index
        // whose data is not loaded yet.
        chunk.chunkIndex = chunkIndex;
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getString(int offset, int length)
  {
    char[] chars = new char[length];
    // getChars takes an exclusive end, so the range is offset to offset + length.
    getChars(offset, offset + length, chars, 0);
    return new String(chars);
  }

  @Override
  public int getTextLength()
  {
    return this._textLength;
  }

  public void setFile(RandomAccessFile file) {
    initialize(file);
  }

  public void flush()
    throws IOException
  {
    synchronized (this) {
      assert (this.file != null);
      // Forces the written bytes to the storage device, not only to the operating system.
      this.file.getFD().sync();
    }
  }

  @Override
  public void getChars(int start, int end, char[] dst, int dstStart)
  {
    assert ((start >= 0) && (start <= end) && (end <= this._textLength));
    assert ((dstStart >= 0) && (dstStart <= dst.length));
    assert (dst.length - dstStart >= end - start);
    int index = start;
    int dstIndex = dstStart;
    while (index < end) {
      int chunkIndex = index / 16384;
      TextChunk chunk = getLocalChunk();
      synchronized (chunk) {
        if (chunk.chunkIndex != chunkIndex) {
          loadChunk(chunk, chunkIndex);
        }
        int chunkPos = index - chunk.chunkIndex * 16384;
        int nextChunkStart = chunk.chunkIndex * 16384 + 16384;
        // Copies stop at the chunk boundary: start 16000 and end 17000 copy 384 chars from chunk
        // 0, then loop and copy 616 from chunk 1.
        int charCount = Math.min(nextChunkStart - index, end - index);
        System.arraycopy(chunk.chars, chunkPos, dst, dstIndex, charCount);
        index += charCount;
        dstIndex += charCount;
      }
    }
  }

  protected TextChunk getLocalChunk()
  {
    // Each thread keeps its own chunk, so threads reading different regions never evict each
    // other's cache; each new chunk is also recorded weakly so appendText can update it.
    TextChunk chunk = this.chunkLocal.get();
    if (chunk == null)
      synchronized (this.chunkLocal) {
        chunk = new TextChunk();
        this.chunkLocal.set(chunk);
        this.chunkRefs.add(new WeakReference<>(chunk));
      }
    return chunk;
  }

  class TextChunk
  {
    char[] chars;
    int chunkIndex;
    int usedLength;

    public TextChunk()
    {
      this.chars = new char[16384];
      // The index -1 matches no real chunk, so the first read always loads from the file.
      this.chunkIndex = -1;
      this.usedLength = 0;
    }
  }
}
