/*
 * Opens the entry's stream only when first used and counts in position the bytes read or skipped
 * since it was opened. Mark only records that count, so readLimit is ignored. Reset closes the
 * stream and skips a newly opened one forward to the mark. Close leaves the zip file open.
 */
package com.fenlerel.office.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads one entry of a zip file. Mark and reset are supported by opening the entry again and
 * skipping to the marked position.
 */
public class ZipEntryStream extends InputStream {
	private final ZipFile zipFile;
	private final ZipEntry entry;
	private InputStream in;
	private long position;
	private long mark;

	public ZipEntryStream(ZipFile zipFile, ZipEntry entry) {
		this.zipFile = zipFile;
		this.entry = entry;
	}

	/**
	 * The stream is opened again after close or reset, and then starts at the entry's first byte.
	 */
	private InputStream stream() throws IOException {
		if (in == null) {
			in = zipFile.getInputStream(entry);
		}
		return in;
	}

	@Override
	public int read() throws IOException {
		int b = stream().read();
		// End of stream (-1) must not move the position, or a later mark would point past the
		// data.
		if (b >= 0) {
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = stream().read(buffer, offset, length);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// The underlying skip may skip fewer than n bytes, so only what it reports is counted.
		long skipped = stream().skip(n);
		position += skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return stream().available();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		mark = position;
	}

	@Override
	public synchronized void reset() throws IOException {
		close();
		// For example, with a mark at 100, the loop skips until 100 bytes are passed; a skip of
		// zero before that means the entry ends first.
		position = 0;
		long left = mark;
		while (left > 0) {
			long skipped = skip(left);
			if (skipped <= 0) {
				throw new IOException("Cannot return to the mark");
			}
			left -= skipped;
		}
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}
}
