/*
 * Derives a key from a password: SHA-1 over the salt and the UTF-16LE password, 50000 rounds that
 * rehash a 4-byte round buffer with the previous hash, one more SHA-1 with a 4-byte block, then
 * expansion through 64-byte blocks XORed with 0x36 and 0x5C. deriveKey runs these steps in order
 * and lends the caller's SHA-1 instance to hmacDigest, while spinHash creates its own; the first
 * keySize bytes become the key.
 */
package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.poi.util.LittleEndian;

class KeyDerivation {
	private static void spinHash (byte[] hash, ProgressListener2 progress)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			int counter = 0;
			int progressCounter = 0;
			byte[] iterator = new byte[4];
			// Progress fires when counter reaches 50, at rounds 50, 100, …, 49950, so a listener
			// sees steps 1 to 999; with a null listener counter is never reset.
			for (int i = 0; i < 50000; i++, counter++)
			{
				LittleEndian.V(iterator, i);
				sha1.update(iterator);
				sha1.update(hash);
				// Writes the new digest back into hash in place, which needs hash to hold at least
				// 20 bytes; it does, since it came from a SHA-1 digest.
				sha1.digest(hash, 0, hash.length);

				if (counter == 50 && progress != null)
				{
					counter = 0;
					progress.onProgress(++progressCounter);
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new UnsupportedCryptographyException();
		}
		catch (DigestException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static byte[] hmacDigest (byte[] hash, MessageDigest sha1,
									  int verifierSize, int keySize)
	{
		byte[] buff = new byte[64];
		for (int i = 0; i < buff.length; i++)
			buff[i] = (byte)(i < hash.length ? hash[i] ^ 0x36 :0x36);
		byte[] hash1 = sha1.digest(buff);
		byte[] hash2;
		// Example: verifierSize 20 with keySize 16 keeps only the 20-byte first digest; keySize 32
		// also needs the 0x5C pass, giving 40 bytes.
		if (verifierSize > keySize)
			hash2 = hash1;
		else
		{
			for (int i = 0; i < buff.length; i++)
				buff[i] = (byte)(i < hash.length ? hash[i] ^ 92 :92);
			hash2 = sha1.digest(buff);
			buff = new byte[hash1.length + hash2.length];
			System.arraycopy(hash1, 0, buff, 0, hash1.length);
			System.arraycopy(hash2, 0, buff, hash1.length, hash2.length);
			hash2 = buff;
		}
		return hash2;
	}

	public static byte[] deriveKey(byte[] salt, MessageDigest sha1, String password,
								   ProgressListener2 progress, int verifierSize, int keySize)
	{
		// Assumes sha1 holds no pending input, because the salt is appended to whatever was
		// already fed.
		sha1.update(salt);
		byte[] passwordBytes;
		try {
			passwordBytes = password.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedFileFormatException();
		}
		byte[] hash = sha1.digest(passwordBytes);

		spinHash(hash, progress);
		sha1.update(hash);

		byte[] finalHash = new byte[4];
		LittleEndian.V(finalHash, 0);
		finalHash = sha1.digest(finalHash);

		finalHash = hmacDigest(finalHash, sha1, verifierSize, keySize);
		byte[] key = new byte[keySize];
		// keySize must not exceed the expanded length (20 or 40 bytes), or arraycopy throws.
		System.arraycopy(finalHash, 0, key, 0, key.length);
		return key;
	}

}
