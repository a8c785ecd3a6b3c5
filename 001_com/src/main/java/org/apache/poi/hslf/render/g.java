/*
 * Reads and writes a picture whose stream holds a 16-byte header, a 34-byte header parsed by h,
 * then deflate-compressed data. bmt parses the 34-byte header once and keeps it, and aor reports
 * the eXd of that header as the size. aop inflates the bytes that start at offset 50, while h
 * writes the header back followed by the raw compressed bytes. Each read opens a new stream
 * through bmu and skips to its own offset.
 */
package org.apache.poi.hslf.render;

import com.fenlerel.office.crypto.DecryptingInputStream;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.poi.hslf.b_2;

abstract class g extends m {
	/**
	 * Null until the first call to bmt, and only assigned there, so the header is parsed at most
	 * once for each instance.
	 */
	private h eXc;

	protected g(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	            org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	protected h bmt() {
		try {
			if (eXc == null) {
				// skip the header area in stream
				InputStream inputStream = bmu();
				if (16L != inputStream.skip(16L)) {
					throw new FileCorruptedException();
				}

				if ((Object) inputStream instanceof DecryptingInputStream) {
					((DecryptingInputStream) (Object) inputStream).init(0);
				}

				// read the 34-byte compressed header
				byte[] headerBuffer = new byte[34];
				// A single read must return all 34 bytes; a shorter read is reported as
				// FileCorruptedException.
				if (34 != inputStream.read(headerBuffer)) {
					throw new FileCorruptedException();
				}

				eXc = new h();
				eXc.a(headerBuffer, 0, null);
			}
			return eXc;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	protected InputStream atC() {
		try {
			// skip the header and the compressed header to the data area
			InputStream inputStream = bmu();
			// 50 is 16 + 34, so the stream lands on the first compressed byte; mark lets a reader
			// reset to that point.
			if (50 != inputStream.skip(50)) {
				throw new FileCorruptedException();
			}

			inputStream.mark(Integer.MAX_VALUE);
			if ((Object) inputStream instanceof DecryptingInputStream) {
				((DecryptingInputStream) (Object) inputStream).init(0);
			}
			return inputStream;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	protected int h(OutputStream outputStream) {
		// The header is written through h.a with a null cipher, so h.a adds no encryption of its
		// own.
		if (outputStream instanceof EncryptingOutputStream) {
			((EncryptingOutputStream) outputStream).init(0);
		}

		// write the header
		bmt().a(outputStream, null);

		if (outputStream instanceof EncryptingOutputStream) {
			((EncryptingOutputStream) outputStream).init(0);
		}
		// write the data
		return (int) StreamUtils.copy(atC(), outputStream) + 34;
	}

	@Override
	protected int aor() {
		// The size comes from the stored header, not from the length of the compressed bytes.
		return bmt().eXd;
	}

	@Override
	protected InputStream aop() {
		InputStream prefixStream = atC();
		// Inflation starts at offset 50, right after both headers.
		return new InflaterInputStream(prefixStream);
	}

	// rethrows any exception, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
