/*
 * Saves the slide show as a PPTX package by delegating to a PptxExporter created in export, which
 * is started with the listener and the forced temp-file flag and whose decrypter is kept for
 * getDecrypter. writeFromZip and flush act on that exporter, so both do nothing until export has
 * run, and they pass their failures to the listener's onError2 instead of throwing them.
 */
package com.fenlerel.office.powerpoint.save.pptx;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.d;

public class PptxSlideSaver extends SlideExporter {

	private PptxExporter writer;
	private OOXMLDecrypter decrypter;
	TempFileManager tempFiles;
	boolean forceTempFiles = false;

	public PptxSlideSaver(SaveListener list, d slideShow,
			String s, boolean forceTempFiles, TempFileManager tempFileManager) {
		super(list, slideShow, s);
		this.tempFiles = tempFileManager;
		this.forceTempFiles = forceTempFiles;
	}

	public OOXMLDecrypter getDecrypter() {
		return decrypter;
	}

	public void writeFromZip(File zipFile) {
		try {
			if (writer != null) {
				File tmp = writer.getTempOutputFile();
				// When the exporter has a temporary output file, that file is read instead of the
				// given zip.
				ZipFile file = (tmp != null) ? new ZipFile(tmp) : new ZipFile(
						zipFile);
				writer.loadImages(file);
			}
		} catch (Throwable e) {
			System.gc();
			listener.onError2(e);
		}
	}

	public void flush() {
		if (writer != null) {
			try {
				writer.release();
			} catch (Throwable e) {
				System.gc();
				listener.onError2(e);
			}
		}
	}

	@Override
	protected void export(File dst) throws OOXMLException,
			ExportCanceledException, IOException {
		writer = new PptxExporter(_slideShow, dst, tempFiles);
		writer.start(listener, forceTempFiles);
		decrypter = writer.getDecrypter();
	}
}
