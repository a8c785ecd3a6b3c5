/*
 * Writes a password-protected OpenDocument text file in the test itself and opens it twice through
 * the word editor test helpers. encryptedOdt deflates content.xml, pads it, derives an AES key
 * from the password and encrypts it. It records the checksum, IV, salt and iteration count in the
 * manifest. put stores each zip entry uncompressed. The test opens a copy with a wrong password
 * and expects a refusal, then opens the original with the right one and looks for the decrypted
 * paragraph.
 */
package com.fenlerel.office.word;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S22, OpenDocument: a password-protected .odt made here (ODF 1.2: SHA-256 start key, PBKDF2,
 * AES-256 CBC) is sent to the word processor's launcher; the editor asks for the password, the
 * manifest's encryption data checks it: a wrong one ends in the password error, the right one shows
 * the decrypted text.
 */
@RunWith(RobolectricTestRunner.class)
public class OdtPasswordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
			+ "<office:body><office:text><text:p>Locked minutes</text:p></office:text></office:body>"
			+ "</office:document-content>";

	/** A default style, as office suites write it (not encrypted here). */
	private static final String STYLES = "<office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
			+ " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
			+ " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\">"
			+ "<office:font-face-decls><style:font-face style:name=\"Arial\" svg:font-family=\"Arial\"/></office:font-face-decls>"
			+ "<office:styles><style:default-style style:family=\"paragraph\">"
			+ "<style:text-properties style:font-name=\"Arial\" fo:font-size=\"12pt\"/></style:default-style></office:styles>"
			+ "</office:document-styles>";

	/** An entry stored as it is, as ODF keeps its mimetype and its encrypted entries. */
	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(data);
		// For STORED entries ZipOutputStream needs the size and CRC before putNextEntry, so both
		// are computed from data first.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	/** content.xml deflated, padded and encrypted with the password, as an office suite saves it. */
	private File encryptedOdt(String password) throws Exception {
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// nowrap set to true writes raw deflate data with no zlib header or trailer.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			out.write(CONTENT.getBytes("UTF-8"));
		}
		byte[] plain = deflated.toByteArray();
		// Pads to a multiple of the 16-byte AES block, and a length already on a boundary gets a
		// whole block of 16. For example, 150 bytes gives 150 % 16 = 6, padding 10, total 160.
		// Only the last byte holds the pad count; the others stay zero.
		int padding = 16 - plain.length % 16;
		plain = Arrays.copyOf(plain, plain.length + padding);
		plain[plain.length - 1] = (byte) padding;
		// Fixed 16-byte salt and IV keep the file the same on every run; the manifest carries both
		// in Base64.
		byte[] salt = "0123456789abcdef".getBytes("US-ASCII");
		byte[] iv = "fedcba9876543210".getBytes("US-ASCII");
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		// The start key is the SHA-256 of the UTF-8 password. PBKDF2, which in this generator uses
		// HMAC-SHA1 by default, stretches it with the salt over 1024 iterations, the count written
		// in the manifest.
		generator.init(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), salt, 1024);
		// NoPadding because the padding was already added by hand above.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// A 256-bit derived key, matching key-size 32 in the manifest's key-derivation element.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((KeyParameter) generator.generateDerivedParameters(256)).getKey(), "AES"),
				new IvParameterSpec(iv));
		// The sha256-1k checksum covers at most the first 1024 bytes of the padded, deflated data
		// before encryption. It is tied to the decrypted bytes, not to the ciphertext.
		byte[] checksum = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(plain, Math.min(1024, plain.length)));

		String m = "manifest:";
		String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
				+ "<" + m + "file-entry " + m + "full-path=\"/\" " + m + "media-type=\"application/vnd.oasis.opendocument.text\"/>"
				+ "<" + m + "file-entry " + m + "full-path=\"content.xml\" " + m + "media-type=\"text/xml\" " + m + "size=\"" + CONTENT.length() + "\">"
				+ "<" + m + "encryption-data " + m + "checksum-type=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha256-1k\" "
				+ m + "checksum=\"" + Base64.encodeToString(checksum, Base64.NO_WRAP) + "\">"
				+ "<" + m + "algorithm " + m + "algorithm-name=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\" "
				+ m + "initialisation-vector=\"" + Base64.encodeToString(iv, Base64.NO_WRAP) + "\"/>"
				+ "<" + m + "start-key-generation " + m + "start-key-generation-name=\"http://www.w3.org/2000/09/xmldsig#sha256\" " + m + "key-size=\"32\"/>"
				+ "<" + m + "key-derivation " + m + "key-derivation-name=\"PBKDF2\" " + m + "key-size=\"32\" " + m + "iteration-count=\"1024\" "
				+ m + "salt=\"" + Base64.encodeToString(salt, Base64.NO_WRAP) + "\"/>"
				+ "</" + m + "encryption-data></" + m + "file-entry></manifest:manifest>";

		File file = tmp.newFile("minutes.odt");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// mimetype goes in first and stored, so its text sits uncompressed at the start of the
			// archive.
			put(zip, "mimetype", "application/vnd.oasis.opendocument.text".getBytes("US-ASCII"));
			put(zip, "META-INF/manifest.xml", manifest.getBytes("UTF-8"));
			// The encrypted content is stored as is, since it was deflated before encryption.
			put(zip, "content.xml", cipher.doFinal(plain));
			put(zip, "styles.xml", STYLES.getBytes("UTF-8"));
		}
		return file;
	}

	@Test
	public void encryptedOdtOpensInTheEditorWithItsPasswordOnly() throws Exception {
		File odt = encryptedOdt("pass word");
		// A separate copy takes the wrong password, so the original file is opened only with the
		// right one.
		File copy = new File(tmp.getRoot(), "guess.odt");
		Files.copy(odt.toPath(), copy.toPath());
		WordEditorOpenTest.assertRefused(WordEditorOpenTest.open(copy, "application/vnd.oasis.opendocument.text", "guess", null));
		WordEditor editor = WordEditorOpenTest.open(odt, "application/vnd.oasis.opendocument.text", "pass word", null);
		assertNotNull("the editor has a document", editor.document);
		assertTrue(WordEditorScreen.text(editor), WordEditorScreen.text(editor).contains("Locked minutes"));
	}
}
