/*
 * Wraps a stream so that reads, skips and available stay within a byte budget; once it is spent,
 * read returns -1. mark saves the remaining budget along with the underlying mark, so reset
 * restores both.
 */
package com.fenlerel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of the underlying stream; after that it reports its end.
 */
public class LimitedInputStream extends FilterInputStream {
	private long left;
	private long markedLeft;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);
		left = limit;
		markedLeft = limit;
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			left--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (left <= 0) {
			return -1;
		}
		// Caps the request at the budget: with 3 left and len 10, at most 3 bytes are read.
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n > 0) {
			left -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, left));
		left -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(in.available(), left);
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		markedLeft = left;
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		// Restores the budget saved by mark, so bytes read again after reset count against it once
		// more.
		left = markedLeft;
	}
}
