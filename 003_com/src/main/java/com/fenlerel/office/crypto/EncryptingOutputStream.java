/*
 * Encrypts everything written through it with an RC4 keystream before passing it to the wrapped
 * stream. init must be called before the first write, because the cipher is only created there.
 * Calling init again restarts the keystream for a new block index.
 */
package com.fenlerel.office.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptingOutputStream extends FilterOutputStream {
	private byte[] buffer;
	private boolean inWrite;
	private Rc4CipherState cipher;
	private Rc4Key key;
	
	{
		inWrite = false;
		buffer = new byte[128];
	}
	
	public EncryptingOutputStream(OutputStream out, Rc4Key keyV) {
		super(out);
		key = keyV;
	}

	@Override
	public void close() throws IOException {
		buffer = null;
		cipher = null;
		
		super.close();
	}
	
	public void init(int blockIndex) {
    	cipher = new Rc4CipherState(key);
		cipher.setBlockIndex(blockIndex);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		// FilterOutputStream's array writes pass each byte back through write(int). inWrite is set
		// while this class forwards encrypted bytes, so those nested calls go straight out instead
		// of being encrypted twice.
		if (inWrite) {
			super.write(oneByte);
		}
		else {
			inWrite = true;
			try {
				buffer[0] = (byte)oneByte;
				cipher.crypt(buffer, 0, 1);
				super.write(buffer[0]);
			}
			finally {
				inWrite = false;
			}
		}
	}
	
	@Override
	public void write(byte[] bytes) throws IOException {
		if (inWrite) {
			super.write(bytes);
		}
		else {
			write(bytes, 0, bytes.length);
		}
	}
	
	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		if (inWrite) {
			super.write(bytes, offset, length);
		}
		else {
			inWrite = true;

			try {
				while (length > 0) {
					int count = buffer.length;

					if (count > length) {
						count = length;
					}
					
					// Copying into the 128-byte buffer leaves the caller's array unencrypted; 300
					// bytes go out as chunks of 128, 128 and 44.
					System.arraycopy(bytes, offset, buffer, 0, count);
	
					cipher.crypt(buffer, 0, count);
					
					super.write(buffer, 0, count);
					
					length -= count;
					offset += count;
				}
			}
			finally {
				inWrite = false;
			}
		}
	}
}
