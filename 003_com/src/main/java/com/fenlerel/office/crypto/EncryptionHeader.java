/*
 * Holds the encryption header fields and moves them to and from a stream. One constructor fills
 * fixed values for a new file with the given key size. The other reads the fields back, rejects a
 * nonzero extra-size value, and skips whatever follows the provider type. write emits the fields
 * in the order the reading constructor expects, ending with the fixed byte table.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class EncryptionHeader {
	private int algId;
	private int algIdHash;
	private int keySize;
	private int providerType;
	private int flags;
	
    private static final byte[] cspName = new byte[]
	{
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x4d, 0x00, 0x69, 0x00, 0x63, 0x00, 0x72, 0x00,
		0x6f, 0x00, 0x73, 0x00, 0x6f, 0x00, 0x66, 0x00, 0x74, 0x00, 0x20, 0x00, 0x45, 0x00, 0x6e, 0x00,
		0x68, 0x00, 0x61, 0x00, 0x6e, 0x00, 0x63, 0x00, 0x65, 0x00, 0x64, 0x00, 0x20, 0x00, 0x43, 0x00,
		0x72, 0x00, 0x79, 0x00, 0x70, 0x00, 0x74, 0x00, 0x6f, 0x00, 0x67, 0x00, 0x72, 0x00, 0x61, 0x00,
		0x70, 0x00, 0x68, 0x00, 0x69, 0x00, 0x63, 0x00, 0x20, 0x00, 0x50, 0x00, 0x72, 0x00, 0x6f, 0x00,
		0x76, 0x00, 0x69, 0x00, 0x64, 0x00, 0x65, 0x00, 0x72, 0x00, 0x20, 0x00, 0x76, 0x00, 0x31, 0x00,
		0x2e, 0x00, 0x30, 0x00, 0x00, 0x00
	};
	
	public EncryptionHeader(int keySz) {
        // 0x0c masked with 0x34 in EncryptionInfo.checkFlags gives 0x04, the only value that check
        // accepts.
        flags = 0x0c; // TODO: Double check.
        algId = 0x6801; // TODO: Double check.
        algIdHash = 0x8004; // TODO: Double check.
        keySize = keySz;
        providerType = 1; // TODO: Double check.
	}
	
	public EncryptionHeader(InputStream stream) throws IOException {
		int headerSize = LittleEndian.s(stream);
		flags = LittleEndian.s(stream);
		int sizeExtra = LittleEndian.s(stream);		
		if (sizeExtra != 0) // Flags Extra always 0.
			throw new FileCorruptedException();
		
		// len starts at headerSize - 8 and later drops by 16, so the skipped remainder is
		// headerSize - 24. Since write emits cspName.length + 24 as the size, a written header
		// skips exactly the table length.
		int len = headerSize - 4 - 4;
		
		
		algId = LittleEndian.s(stream);
		len -= 4;
		algIdHash = LittleEndian.s(stream);
		keySize = LittleEndian.s(stream);
		providerType = LittleEndian.s(stream);
		len -= 4 + 4 + 4;
		
		// A short skip counts as a corrupted file.
		if (len != stream.skip(len))
            throw new FileCorruptedException();		
	}
	
	public int getAlgId() {
		return algId;
	}
	
	public int getAlgIdHash() {
		return algIdHash;
	}
	
	public int getKeySize() {
		return keySize;
	}
	
	public int getProviderType() {
		return providerType;
	}

	public int getFlags() {
		return flags;
	}
	
	/**
	 * Counts four bytes for each of the seven values write emits ahead of the byte table. The
	 * first of those values, the size, equals this result minus four.
	 */
	public int getSize() { return cspName.length + 4 + 4 + 4 + 4 + 4 + 4 + 4;}
	
	public void write(OutputStream stream) throws IOException {
		LittleEndian.c(stream, cspName.length + 4 + 4 + 4 + 4 + 4 + 4);
		LittleEndian.c(stream, flags);
		LittleEndian.c(stream, 0);
		LittleEndian.c(stream, algId);
		LittleEndian.c(stream, algIdHash);

		// A 40 bit key size is written as 0.
		if (keySize == 40) 
			LittleEndian.c(stream, 0);
		else 
			LittleEndian.c(stream, keySize);
		
		LittleEndian.c(stream, providerType);
		stream.write(cspName);
	}
}
