package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import org.apache.poi.util.LittleEndian;

public class EncryptionVersion1 extends Rc4Verifier {

	/**
	 * Creates empty instance.
	 */
	public EncryptionVersion1() {}

	/**
	 * Creates new instance based upon the given binary header.
	 * 
	 * @param headerBuf
	 *            Buffer starting with binary header.
	 */
	public EncryptionVersion1(byte[] headerBuf)  {
		super(headerBuf, 2);

		// Rejects any header whose signature is not 1, the value writeTo puts in the first two
		// bytes.
		int sig = LittleEndian.ac(headerBuf);
		if (sig != 0x00000001)
			throw new UnsupportedCryptographyException();
	}

	/** Writes at least 54 bytes. */
	@Override
	public void writeTo(byte[] buf, int aPos) {
		assert((aPos+54) <= buf.length);
		// Two-byte version prefix; the base class writes the rest from offset 2, matching
		// super(headerBuf, 2).
		LittleEndian.putShort(buf,aPos + 0, (short)0x0001);
		super.writeTo(buf,aPos + 2);
	}
}
