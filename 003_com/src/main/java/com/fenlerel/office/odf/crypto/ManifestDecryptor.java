package com.fenlerel.office.odf.crypto;

import java.io.InputStream;

/**
 * Decrypts the entries of an encrypted ODF package as its manifest describes them.
 */
public interface ManifestDecryptor
{
	void markEncrypted();

	boolean isEncrypted();

	/**
	 * Keeps the password and tests it on the start of the encrypted content.xml read from in.
	 */
	boolean checkPassword(String password, String norm, InputStream in);

	/**
	 * The size the manifest gives for the entry, or defaultSize when it gives none.
	 */
	long getSizeOrDefault(String filePath, long defaultSize);

	/**
	 * The entry's plain data read through in, which gives its stored bytes.
	 */
	InputStream wrapDecryptingStream(String path, InputStream in);
}
