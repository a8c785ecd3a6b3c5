package com.fenlerel.office.io;

import com.fenlerel.office.RangedValue;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.documentLoader.DocumentLoadThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another on its own thread, e.g. a content or asset document into its temp
 * folder, and closes both. The listener hears the outcome; the progress shows while it runs.
 */
public class StreamCopyTask extends DocumentLoadThread {
	private final InputStream in;
	private final OutputStream out;
	private final RangedValue progress;

	public StreamCopyTask(InputStream in, OutputStream out, DocumentLoadListener listener, RangedValue progress) {
		super(listener);
		this.in = in;
		this.out = out;
		this.progress = progress;
	}

	@Override
	public void doLoad() throws IOException {
		if (progress != null) {
			progress.notifyBegin();
		}
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				checkCancelled();
				out.write(buffer, 0, n);
				total += n;
				listener.onProgress((int) (total >> 10));
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
				if (progress != null) {
					progress.notifyEnd();
				}
			}
		}
	}
}
