package com.fenlerel.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and tells a listener how many bytes have been read so far.
 */
public class ProgressNotificationInputStream extends FilterInputStream {
	public interface ProgressListener {
		/**
		 * bytes is the total read since the stream was opened.
		 */
		void onBytesRead(long bytes);
	}

	private final ProgressListener listener;
	private long total;

	public ProgressNotificationInputStream(InputStream in, ProgressListener listener) {
		super(in);
		this.listener = listener;
	}

	private void count(long n) {
		if (n > 0) {
			total += n;
			if (listener != null) {
				listener.onBytesRead(total);
			}
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		count(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		count(skipped);
		return skipped;
	}
}
