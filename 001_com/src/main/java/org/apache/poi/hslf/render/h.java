/*
 * Holds a 34-byte picture header: a 4-byte size, a rectangle of four ints, a point of two ints,
 * one more int, and two single bytes. a(byte[], ...) decodes this layout little-endian and, when
 * given a cipher, first decrypts it in place. a(OutputStream, ...) encodes the same layout and,
 * when given a cipher, encrypts it before writing. The fields are public; g reads eXd as the
 * picture size.
 */
package org.apache.poi.hslf.render;

import android.graphics.Point;
import android.graphics.Rect;

import com.fenlerel.office.crypto.CipherAdapter;
import com.fenlerel.office.crypto.CipherProvider;

import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class h {
	public Rect  aDs;
	/**
	 * Size of the picture data, as returned for the picture.
	 */
	public int   eXd;
	public Point eXe;
	public int   eXf;
	public int   eXg;
	/**
	 * Stays 254 until a header is parsed.
	 */
	public int   filter = 254;

	public void a(byte[] buffer, int offset, CipherProvider cipher) {
		if (cipher != null) {
			// decrypt the 34 header bytes in place
			CipherAdapter decrypt = new CipherAdapter(cipher);
			decrypt.setBlockIndex(0);
			// Decryption overwrites the caller's buffer, so after the call it holds the plain
			// header.
			decrypt.decrypt(buffer, offset, 34);
		}

		int pos = offset;
		eXd = LittleEndian.S(buffer, pos);
		pos += 4;
		int left = LittleEndian.S(buffer, pos);
		pos += 4;
		int top = LittleEndian.S(buffer, pos);
		pos += 4;
		int right = LittleEndian.S(buffer, pos);
		pos += 4;
		int bottom = LittleEndian.S(buffer, pos);
		pos += 4;

		// Offsets are size 0, rectangle 4 to 19, point 20 to 27, eXf 28, eXg 32 and filter 33, 34
		// bytes in all.
		aDs = new Rect(left, top, right, bottom);
		int x = LittleEndian.S(buffer, pos);
		pos += 4;
		int y = LittleEndian.S(buffer, pos);
		pos += 4;
		eXe = new Point(x, y);

		eXf = LittleEndian.S(buffer, pos);
		pos += 4;

		eXg = LittleEndian.Y(buffer, pos);
		pos++;

		filter = LittleEndian.Y(buffer, pos);
		pos++;
	}

	public void a(OutputStream dst, CipherProvider cipher) {
		try {
			byte[] buffer = new byte[34];
			int offset = 0;

			LittleEndian.E(buffer, offset, eXd);
			offset += 4;
			LittleEndian.E(buffer, offset, aDs.left);
			offset += 4;
			LittleEndian.E(buffer, offset, aDs.top);
			offset += 4;
			LittleEndian.E(buffer, offset, aDs.right);
			offset += 4;
			LittleEndian.E(buffer, offset, aDs.bottom);
			offset += 4;
			LittleEndian.E(buffer, offset, eXe.x);
			offset += 4;
			LittleEndian.E(buffer, offset, eXe.y);
			offset += 4;
			LittleEndian.E(buffer, offset, eXf);
			offset += 4;
			// Offset 32 is always written as 0, whatever eXg holds.
			buffer[offset++] = 0;
			buffer[offset++] = (byte) filter;

			if (cipher != null) {
				CipherAdapter encryptAdapter =
					new CipherAdapter(cipher);
				encryptAdapter.setBlockIndex(0);
				// The whole 34-byte buffer is encrypted before the single write.
				encryptAdapter.encrypt(buffer);
			}

			dst.write(buffer);
		} catch (Throwable t) {
			// Any failure, including an IOException from write, is rethrown unwrapped.
			throw sneakyThrow(t);
		}
	}

	// rethrows any exception, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
