package com.fenlerel.office.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.fenlerel.office.exceptions.PasswordInvalidException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * S22: a stream saved with a password (RC4 CryptoAPI, as .ppt and .xls keep it): the encryption
 * header written on save is read back on open, the password is checked against its verifier, and
 * the data comes back; the bytes are standard RC4 with the SHA-1 block key, so other programs read
 * them.
 */
public class Rc4EncryptionTest {

	@Test
	public void savedStreamOpensWithItsPasswordOnly() throws Exception {
		byte[] plain = "Slide text that needs a password to be read.".getBytes("UTF-8");

		Rc4Key.Rc4KeyPair pair = Rc4Key.fromPassword("s3cret");
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		pair.getInfo().write(header);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		EncryptingOutputStream out = new EncryptingOutputStream(stored, pair.getKey());
		out.init(0);
		out.write(plain);
		out.flush();

		EncryptionInfo info = new EncryptionInfo(new ByteArrayInputStream(header.toByteArray()));
		try {
			new Rc4Key("wrong", info);
			fail("a wrong password was taken");
		} catch (PasswordInvalidException e) {
			// expected
		}
		DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(stored.toByteArray()), new Rc4Key("s3cret", info), 0);
		byte[] read = new byte[plain.length];
		new DataInputStream(in).readFully(read);
		assertArrayEquals(plain, read);

		// the block key of block 0: SHA-1(SHA-1(salt, UTF-16LE password), 0 as 4 bytes), 128 bits
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(info.getVerifier().getSalt());
		byte[] hash = sha1.digest("s3cret".getBytes("UTF-16LE"));
		sha1.update(hash);
		byte[] blockKey = Arrays.copyOf(sha1.digest(new byte[4]), 16);
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(blockKey, "ARCFOUR"));
		assertArrayEquals(plain, rc4.doFinal(stored.toByteArray()));
	}
}
