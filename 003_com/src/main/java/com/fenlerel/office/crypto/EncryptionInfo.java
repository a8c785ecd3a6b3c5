/*
 * Parses and writes the encryption info record: leading fields, flags, an EncryptionHeader and an
 * EncryptionVerifier. The reading constructor accepts only the algorithm ids, provider type, flags
 * and key sizes checked below, and turns a zero key size into 40 bits. The password constructor
 * builds a fresh 128-bit record.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class EncryptionInfo {

	private int keySize;
	private EncryptionHeader header;
	private EncryptionVerifier verifier;

	public EncryptionInfo(InputStream stream) throws IOException {
		byte[] buf = new byte[2];
			
		// Both leading values are read into buf and never checked; the second overwrites the
		// first.
		LittleEndian.b(stream, buf);
			
		LittleEndian.b(stream, buf);

		int flags = LittleEndian.s(stream);

		checkFlags(flags);
		
		header = new EncryptionHeader(stream);
		
		checkFlags(header.getFlags());
		
		if (header.getAlgId() != 0x6801) // CALG_RC4
			throw new UnsupportedCryptographyException();
		else if (header.getAlgIdHash() != 0x8004) // CALG_SHA1
			throw new UnsupportedCryptographyException();
		
		// 0x0 falls back to 40Bits.
		keySize = header.getKeySize() == 0 ? 40 : header.getKeySize();

		// The key size must be a multiple of 8 from 40 to 128: 56 passes, while 44 fails because
		// 44 & 7 is 4.
		if (keySize < 40 || keySize > 128 || (keySize & 0x7) != 0)
			throw new UnsupportedCryptographyException();
		
		if (header.getProviderType() != 1)
			throw new UnsupportedCryptographyException();
		
		verifier = new EncryptionVerifier(stream, 20);
	}

	public EncryptionInfo(String password, byte[] secretKey) {
        // TODO: Expose keySize?
        keySize = 128;
        header = new EncryptionHeader(128);
        // The verifier writes the derived password key into secretKey, so the caller's array holds
        // the key afterwards.
        verifier = new EncryptionVerifier(password, secretKey, keySize);
	}

	protected static void checkFlags(int flags) {
		// After masking with 0x34 only 0x04 passes. 0x10 alone is unsupported, 0x10 with other
		// bits is corrupted, and any other result is unsupported.
		flags &= 0x34;

		if (flags == 0x10)
			throw new UnsupportedCryptographyException();
		else if ((flags & 0x10) != 0)
			throw new FileCorruptedException();
		else if (flags != 0x4)
			throw new UnsupportedCryptographyException();
	}
	
	int getKeySize() {
		return keySize;
	}

	public int getSize() {
		return 2 + 2 + 4 + header.getSize() + verifier.getSize();		
	}


	EncryptionVerifier getVerifier() {
		return verifier;
	}
	
	public void write(OutputStream stream) throws IOException {
		LittleEndian.c(stream, 0x20003);
		LittleEndian.c(stream, header.getFlags());
		header.write(stream);
		verifier.write(stream);
	}
}
