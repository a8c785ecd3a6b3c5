package org.apache.poi.hslf.render;

import com.fenlerel.office.crypto.DecryptingInputStream;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hslf.b_2;

/**
 * Picture whose data follows the 16-byte header and one extra byte uncompressed.
 */
abstract class a extends m {
	protected a(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	            org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	/**
	 * Returns the size of the picture body in the underlying stream.
	 */
	@Override
	protected int aor() {
		// Subtracts the 16-byte header and the extra byte. For example, 1000 stored bytes leave a
		// 983-byte body.
		return aoq() - 16 - 1;
	}

	private final InputStream bms() {
		try {
			// skip the header and the byte that follows it
			InputStream inputStream = bmu();
			// A short skip means the stream ended early, and the file is reported as corrupted.
			if (17 != inputStream.skip(17)) {
				throw new FileCorruptedException();
			}
			// Marked right after the skip so a reader can reset to the start of the body.
			inputStream.mark(Integer.MAX_VALUE);
			// Decryption restarts at block 0 at the start of the body.
			if ((Object) inputStream instanceof DecryptingInputStream) {
				((DecryptingInputStream) (Object) inputStream).init(0);
			}
			return inputStream;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Creates the input stream of the picture records body.
	 */
	@Override
	protected InputStream aop() {
		return bms();
	}

	@Override
	protected int h(OutputStream outputStream) {
		try {
			// The extra byte is written as 0 before the body, and the returned count includes it.
			outputStream.write(0);
			if (outputStream instanceof EncryptingOutputStream) {
				((EncryptingOutputStream) outputStream).init(0);
			}
			return (int) StreamUtils.copy(bms(), outputStream) + 1;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any exception, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
