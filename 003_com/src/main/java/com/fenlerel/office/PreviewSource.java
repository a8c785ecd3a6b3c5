package com.fenlerel.office;

import android.net.Uri;

import com.fenlerel.office.ui.textenc.TextEncodingPreview;
import com.fenlerel.zip.ZipUris;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;

/**
 * Previews the entry names of a zip archive in a chosen encoding, for archives whose names carry
 * no encoding of their own. The encoding picked in the dialog is kept for the browser.
 */
public class PreviewSource implements TextEncodingPreview.PreviewSource {
	private byte[] rawNames = new byte[0];
	private String encoding;

	public PreviewSource(FileBrowser browser, Uri zipUri) {
		String archive = ZipUris.getArchiveUri(zipUri);
		File file = null;
		if (browser.pendingDialogTask != null && browser.pendingDialogTask.tempFile != null) {
			file = browser.pendingDialogTask.tempFile;
		} else if (archive != null) {
			file = new File(Uri.parse(archive).getPath());
		}
		if (file != null) {
			readNames(file);
		}
	}

	private void readNames(File file) {
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		try {
			ZipFile zip = new ZipFile(file, "ISO-8859-1");
			try {
				Enumeration<ZipArchiveEntry> entries = zip.getEntries();
				while (entries.hasMoreElements()) {
					names.write(entries.nextElement().getRawName());
					names.write('\n');
				}
			} finally {
				zip.close();
			}
		} catch (Throwable t) {
			// An unreadable archive previews as empty
		}
		rawNames = names.toByteArray();
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The encoding chosen in the dialog: the detected one for the automatic entry, null when the
	 * dialog was left without a choice.
	 */
	public String getEncodingName() {
		if (encoding != null && encoding.length() == 0) {
			return getDetectedEncoding();
		}
		return encoding;
	}

	@Override
	public CharSequence getPreviewText(String encoding) {
		String name = encoding == null || encoding.length() == 0 ? getDetectedEncoding() : encoding;
		try {
			return new String(rawNames, Charset.forName(name));
		} catch (Throwable t) {
			return new String(rawNames, Charset.forName("ISO-8859-1"));
		}
	}

	/**
	 * UTF-8 when all names are valid UTF-8, else the DOS code page that zip tools use by default.
	 */
	@Override
	public String getDetectedEncoding() {
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(rawNames));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "Cp437";
		}
	}
}
