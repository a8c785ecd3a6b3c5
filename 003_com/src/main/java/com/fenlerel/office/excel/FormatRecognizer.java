/*
 * Detects the spreadsheet format of a file. detect tries detectFormat first and falls back to the
 * MIME type only when the file content gives UNKNOWN. detectFormat first opens the file as an OLE2
 * container and checks it for an encrypted package, then with an.i, then with an.j; only if all
 * give UNKNOWN does it test the first four bytes for a ZIP header. Read errors on the OLE2 path
 * are swallowed, but a missing file still throws.
 */
package com.fenlerel.office.excel;

import com.fenlerel.office.util.DebugFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.k;

public class FormatRecognizer
{
	/**
	 * UNKNOWN is the "keep looking" marker: each check returns it to pass control to the next one.
	 */
	public static enum Format { UNKNOWN, CSV, XLS, PASSWORD_PROTECTED_XLS, XLSX, PASSWORD_PROTECTED_XLSX, XLS_95 };

	public static Format detect(String mimeType, String path) throws IOException
	{
		// Content wins over MIME type, so an OLE2 file labelled text/csv is still reported by its
		// content.
		Format detected = detectFormat(new File(path));
		if (detected == Format.UNKNOWN)
			detected = detectCsv(mimeType);
		return detected;
	}

	// Checks the root directory of an OLE2 file system for the known Excel formats
	private static Format detectPoifs(k fs) throws IOException
	{
		final b root = fs.sY();
		// Order matters: a container with an EncryptedPackage entry reports
		// PASSWORD_PROTECTED_XLSX before the an.i and an.j checks are tried.
		Format detected = hasEncryptedPackage(root);
		if (detected == Format.UNKNOWN)
			detected = isXls(root);
		if (detected == Format.UNKNOWN)
			detected = isXls95(root);
		return detected;
	}

	private static Format hasEncryptedPackage(final b root)
	{
		try
		{
			// The return value is unused; only whether the lookup throws
			// POIFSFileNotFoundException decides the result.
			root.nt("EncryptedPackage");
			return Format.PASSWORD_PROTECTED_XLSX;
		} catch (POIFSFileNotFoundException enfe)
		{
		}
		return Format.UNKNOWN;
	}

	private static Format isXls(final b root) throws IOException
	{
		try
		{
			// A POIFSException makes this return UNKNOWN, letting isXls95 try the same root.
			return an.i(root) ? Format.PASSWORD_PROTECTED_XLS : Format.XLS;
		} catch (final POIFSException pex)
		{
		}
		return Format.UNKNOWN;
	}

	private static Format isXls95(final b root)
	{
		try
		{
			if (an.j(root))
				return Format.XLS_95;
		} catch (final POIFSException pex)
		{
		}
		return Format.UNKNOWN;
	}

	private static Format detectCsv(String mimeType)
	{
		// Compared ignoring case, so "TEXT/CSV" matches; a null mimeType gives UNKNOWN.
		if ("text/csv".equalsIgnoreCase(mimeType))
			return Format.CSV;
		return Format.UNKNOWN;
	}

	private static Format detectByRandomAccess(File file) throws FileNotFoundException
	{
		RandomAccessFile randomAccessFile = null;
		Format detected = Format.UNKNOWN;
		try
		{
			// A missing file throws FileNotFoundException here and leaves the method, since only
			// the inner try catches exceptions.
			randomAccessFile = new RandomAccessFile(file, "r");
			try
			{
				// Any failure to parse the file as OLE2 is swallowed, leaving UNKNOWN so the ZIP
				// check can run.
				detected = detectPoifs(new k(randomAccessFile));
			} catch (Exception e)
			{
			}
		}
		finally
		{
			if (randomAccessFile != null)
			{
				try
				{
					randomAccessFile.close();
				} catch (final IOException e)
				{
					if (DebugFlags.DEBUG)
						e.printStackTrace();
				}
			}
		}
		return detected;
	}

	private static Format detectXlsxZip(File file) throws IOException
	{
		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream(file);
			// Bytes are combined little-endian: 0x50,0x4B,0x03,0x04 give 0x04034b50. A file
			// shorter than four bytes makes read return -1, and the OR then gives -1, which fails
			// the test.
			final int firstBytes = (fin.read() << 0) | (fin.read() << 8) | (fin.read() << 16) | (fin.read() << 24);
			// signature of ZIP header is PK\003\004 (0x04034b50 in little endian)
			if (firstBytes == 0x04034b50)
				return Format.XLSX;
		} finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				} catch (final IOException e)
				{
					if (DebugFlags.DEBUG)
						e.printStackTrace();
				}
			}
		}
		return Format.UNKNOWN;
	}

	public static Format detectFormat(File file) throws IOException
	{
		Format detected = detectByRandomAccess(file);

		if (detected == Format.UNKNOWN)
			detected = detectXlsxZip(file);

		return detected;
	}
}
