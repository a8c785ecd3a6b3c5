package com.fenlerel.office.word.convert.docx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.office.OOXML.crypt.EncryptingOutputStream;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.exceptions.PasswordInvalidException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * W9: a .docx saved with a password (the OOXML package in an OLE file, AES with the SHA-1 key of
 * the standard encryption, as the .docx, .pptx and .xlsx exporters write it) opens with its
 * password, and a wrong password is refused before the package is read.
 */
public class DocxPasswordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] smallPackage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("word/document.xml"));
		zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:body><w:p><w:r><w:t>Secret text</w:t></w:r></w:p></w:body></w:document>").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in, long size) throws Exception {
		byte[] data = new byte[(int) size];
		int done = 0;
		while (done < data.length) {
			int n = in.read(data, done, data.length - done);
			if (n <= 0)
				break;
			done += n;
		}
		in.close();
		return data;
	}

	@Test
	public void savedPackageOpensWithItsPasswordOnly() throws Exception {
		byte[] plain = smallPackage();
		File file = tmp.newFile("protected.docx");
		EncryptingOutputStream out = EncryptingOutputStream.createEncrypter("s3cret", file, null);
		out.write(plain);
		out.close();

		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			EncryptionInfo info = EncryptionInfo.readFile(raf);
			assertTrue(info.isStandardEncryption());
			OOXMLDecrypter decrypter = info.createDecrypter("s3cret", null);
			assertArrayEquals(plain, readAll(decrypter.getInputStream(), decrypter.size()));
		} finally {
			raf.close();
		}

		raf = new RandomAccessFile(file, "r");
		try {
			EncryptionInfo.readFile(raf).createDecrypter("wrong", null);
			fail("a wrong password opened the package");
		} catch (PasswordInvalidException expected) {
		} finally {
			raf.close();
		}
	}
}
