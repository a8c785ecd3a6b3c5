/*
 * Decrypts bytes as they are read from a wrapped stream, using an RC4 keystream keyed for one
 * block index. position counts the bytes consumed so that reset can rebuild the keystream: it
 * re-derives the key for blockIndex and then discards position keystream bytes, keeping decryption
 * aligned with the ciphertext offset after mark and reset.
 */
package com.fenlerel.office.crypto;

import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {
	private Rc4CipherState cipher;
	private InputStream source;
	private byte[] singleByte = new byte[1];
	private long position, markPosition;
	private int blockIndex;
	
	{
		position = markPosition = 0;
	}
	
	public DecryptingInputStream(InputStream inputStream, Rc4Key key, int blockIndexV) {
		source = inputStream;
		cipher = new Rc4CipherState(key);
		init(blockIndexV);
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	public void init(int blockIndexV) {
		blockIndex = blockIndexV;
		cipher.setBlockIndex(blockIndexV);
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		source.mark(readlimit);
		markPosition = position;
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public int read() throws IOException {
		int c = source.read();
		
		if (c >= 0) {
			position++;
			singleByte[0] = (byte)c;
			cipher.crypt(singleByte, 0, 1);
			// Masking keeps decrypted values in 0 to 255, so they cannot collide with -1 for end
			// of stream.
			c = singleByte[0] & 0xff;  
		}

		return c;
	}

	@Override
	public int read(byte[] bytesBuf) throws IOException {
		return read(bytesBuf, 0, bytesBuf.length);
	}

	@Override
	public int read(byte[] bytesBuf, int offset, int length) throws IOException {
		int count = source.read(bytesBuf, offset, length);

		// On end of stream (-1) or a zero-length read, the keystream stays where it was.
		if (count > 0) {
			position += count; 
			cipher.crypt(bytesBuf, offset, count);
		}
		
		return count;
	}

	@Override
	public synchronized void reset() throws IOException {
		source.reset();
		position = markPosition;
		
		cipher.setBlockIndex(blockIndex);
		
		// Example: mark at position 10, read 5 more bytes, then reset. position is back to 10, the
		// key is re-derived, and 10 keystream bytes are discarded.
		cipher.skipBytes(position);
	}
	
	@Override
	public long skip(long n) throws IOException {
		long count = source.skip(n);
		
		position += count;
		cipher.skipBytes(count);
		
		return count;
	}
}
