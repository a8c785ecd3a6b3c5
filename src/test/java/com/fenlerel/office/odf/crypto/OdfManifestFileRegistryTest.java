package com.fenlerel.office.odf.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * S22: a password-protected ODF package (ODF 1.2: SHA-256 start key, PBKDF2, AES-256 CBC) made
 * here; the registry, filled from the manifest's attributes as the loaders do, checks the
 * password and decrypts content.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class OdfManifestFileRegistryTest {

	private static final String CONTENT = "<office:document-content>secret text</office:document-content>";

	private final byte[] salt = "0123456789abcdef".getBytes();
	private final byte[] iv = "fedcba9876543210".getBytes();

	private byte[] encrypt(String password, byte[] plain) throws Exception {
		byte[] start = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		generator.init(start, salt, 1024);
		byte[] key = ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(plain);
	}

	private static byte[] deflatedAndPadded(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
		deflater.write(text.getBytes("UTF-8"));
		deflater.close();
		byte[] data = out.toByteArray();
		int padding = 16 - data.length % 16;
		byte[] padded = Arrays.copyOf(data, data.length + padding);
		padded[padded.length - 1] = (byte) padding;
		return padded;
	}

	private static String b64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private OdfManifestFileRegistry registryFor(byte[] plain) throws Exception {
		OdfManifestFile file = new OdfManifestFile("content.xml");
		file.setFileSize(String.valueOf(CONTENT.length()));
		file.setEncryptionChecksumType("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha256-1k");
		file.setEncryptionChecksum(b64(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(plain, Math.min(1024, plain.length)))));
		file.setAlgorithmName("http://www.w3.org/2001/04/xmlenc#aes256-cbc");
		file.setAlgorithmInitialisationVector(b64(iv));
		file.setKeyDerivationName("PBKDF2");
		file.setKeyDerivationSize("32");
		file.setKeyDerivationIterationCount("1024");
		file.setKeyDerivationSalt(b64(salt));
		file.setStartKeyGenerationName("http://www.w3.org/2000/09/xmldsig#sha256");
		file.setStartKeyGenerationSize("32");
		OdfManifestFileRegistry registry = new OdfManifestFileRegistry();
		registry.addFile(file);
		registry.markEncrypted();
		return registry;
	}

	@Test
	public void checksThePasswordAndDecryptsTheContent() throws Exception {
		byte[] plain = deflatedAndPadded(CONTENT);
		byte[] stored = encrypt("pass word", plain);
		OdfManifestFileRegistry registry = registryFor(plain);

		assertFalse(registry.checkPassword("wrong", "content.xml", new ByteArrayInputStream(stored)));
		assertTrue(registry.checkPassword("pass word", "content.xml", new ByteArrayInputStream(stored)));

		InputStream in = registry.wrapDecryptingStream("content.xml", new ByteArrayInputStream(stored));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		assertEquals(CONTENT, out.toString("UTF-8"));
		assertEquals(CONTENT.length(), registry.getSizeOrDefault("content.xml", -1));

		// entries the manifest does not list as encrypted are read as they are stored
		InputStream styles = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		assertSame(styles, registry.wrapDecryptingStream("styles.xml", styles));
		assertEquals(7, registry.getSizeOrDefault("styles.xml", 7));
	}
}
