package com.fenlerel.office.odf.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography of one manifest entry: the start key is a digest of the password (SHA-1, or
 * SHA-256 in ODF 1.2), the key comes from it by PBKDF2 with HMAC-SHA1, and the data is Blowfish
 * CFB or AES-256 CBC. The checksum of the first kilobyte of decrypted data tells a wrong password.
 */
class ManifestCrypto
{
	private static final int CHECKSUM_LENGTH = 1024;

	private final OdfManifestFile file;
	private final boolean aes;

	ManifestCrypto(OdfManifestFile file)
	{
		this.file = file;
		this.aes = file.getAlgorithmName().toLowerCase().contains("aes");
	}

	private static String digestName(String name)
	{
		if (name == null)
			return "SHA-1";
		String lower = name.toLowerCase();
		if (lower.contains("sha256") || lower.contains("sha-256"))
			return "SHA-256";
		return "SHA-1";
	}

	Key deriveKey(String password) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException
	{
		if (password == null)
			throw new InvalidKeySpecException("no password");
		byte[] startKey = MessageDigest.getInstance(digestName(file.getStartKeyGenerationName()))
			.digest(password.getBytes("UTF-8"));
		byte[] salt = file.getKeyDerivationSalt();
		if (salt == null)
			throw new InvalidKeySpecException("no salt");
		byte[] key = pbkdf2(startKey, salt, file.getKeyDerivationIterationCount(), file.getKeyDerivationSize());
		return new SecretKeySpec(key, aes ? "AES" : "Blowfish");
	}

	/**
	 * PBKDF2 with HMAC-SHA1 on raw key bytes (the platform's key factory takes only characters).
	 */
	private static byte[] pbkdf2(byte[] secret, byte[] salt, int iterations, int length) throws NoSuchAlgorithmException, InvalidKeyException
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		byte[] result = new byte[length];
		int done = 0;
		for (int block = 1; done < length; block++)
		{
			mac.update(salt);
			mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			byte[] u = mac.doFinal();
			byte[] t = u.clone();
			for (int i = 1; i < iterations; i++)
			{
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}
			int n = Math.min(t.length, length - done);
			System.arraycopy(t, 0, result, done, n);
			done += n;
		}
		return result;
	}

	Cipher createCipher(Key key) throws Exception
	{
		Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/NoPadding" : "Blowfish/CFB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(file.getAlgorithmInitialisationVector()));
		return cipher;
	}

	/**
	 * Decrypts len bytes of buffer in place; with check, a checksum that differs from the manifest's
	 * means a wrong password and throws InvalidKeyException.
	 */
	void process(byte[] buffer, int offset, int len, Key key, boolean check) throws Exception
	{
		Cipher cipher = createCipher(key);
		int block = cipher.getBlockSize();
		// a block cipher decrypts whole blocks only
		int usable = block > 1 ? len - len % block : len;
		byte[] plain = cipher.update(buffer, offset, usable);
		if (plain == null)
			plain = new byte[0];
		System.arraycopy(plain, 0, buffer, offset, plain.length);
		byte[] expected = file.getEncryptionChecksum();
		if (check && expected != null)
		{
			MessageDigest digest = MessageDigest.getInstance(digestName(file.getEncryptionChecksumType()));
			digest.update(plain, 0, Math.min(CHECKSUM_LENGTH, plain.length));
			if (!Arrays.equals(expected, digest.digest()))
				throw new InvalidKeyException("wrong password");
		}
	}
}
