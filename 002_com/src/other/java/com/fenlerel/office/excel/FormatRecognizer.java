/*
 * Identifies a spreadsheet file's format from its content. detectFormat first wraps the file in k
 * and runs three ordered checks on the value its KI() returns, yielding encrypted XLSX, XLS with
 * or without a password, or XLS 95. Only when that gives UNKNOWN does it compare the first four
 * bytes with a signature; on a match it reads the zip's mimetype entry to tell ODS from XLSX, and
 * any other zip counts as XLSX. detectFormatByName falls back to CSV by MIME type alone when the
 * content matches none of these.
 */
package com.fenlerel.office.excel;

import com.fenlerel.office.util.DebugFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.k;

public class FormatRecognizer {
	public static enum Format {
		UNKNOWN,
		CSV,
		XLS,
		PASSWORD_PROTECTED_XLS,
		XLSX,
		PASSWORD_PROTECTED_XLSX,
		XLS_95,
		ODS,
		PASSWORD_PROTECTED_ODS
	}

	/**
	 * Any Exception while building or checking the k object gives UNKNOWN, but a failure to open
	 * the file escapes unchecked through SneakyThrows; the file is closed in every case.
	 */
	@SneakyThrows
	private static Format detectBinaryFormat(File file) {
		Format format;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			try {
				k poiFileSystem = new k(raf);
				format = detectFromFileSystem(poiFileSystem);
			} catch (Exception e) {
				format = Format.UNKNOWN;
			}

		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					if (DebugFlags.debug) {
						e.printStackTrace();
					}
				}
			}
		}
		return format;
	}

    /**
     * The first check that returns something other than UNKNOWN wins, in the order encrypted XLSX,
     * XLS, XLS 95.
     */
    private static Format detectFromFileSystem(k poiFileSystem) {
        b root = poiFileSystem.KI();
        Format format = detectEncryptedXlsx(root);
        if (format == Format.UNKNOWN) {
            format = detectXls(root);
        }
        if (format == Format.UNKNOWN) {
            format = detectXls95(root);
        }
        return format;
    }

    /**
     * A normal return from the lookup of "EncryptedPackage" means PASSWORD_PROTECTED_XLSX and
     * POIFSFileNotFoundException means UNKNOWN; any other exception reaches the catch in
     * detectBinaryFormat, which also yields UNKNOWN.
     */
    private static Format detectEncryptedXlsx(b root) {
        Format format;
        try {
            root.so("EncryptedPackage");
            format = Format.PASSWORD_PROTECTED_XLSX;
        } catch (POIFSFileNotFoundException e) {
            format = Format.UNKNOWN;
        }
        return format;
    }

    /**
     * A false result still means XLS, so this returns UNKNOWN only after a POIFSException, and
     * detectXls95 runs only in that case.
     */
    private static Format detectXls(b root) {
        Format format;
        try {
            boolean isPasswordProtected = at.i(root);
            if (isPasswordProtected) {
                format = Format.PASSWORD_PROTECTED_XLS;
            } else {
                format = Format.XLS;
            }
        } catch (POIFSException e) {
            format = Format.UNKNOWN;
        }
        return format;
    }

    /**
     * XLS_95 only when at.j returns true; false and POIFSException both leave UNKNOWN.
     */
    private static Format detectXls95(b root) {
        Format format = Format.UNKNOWN;
        try {
            if (at.j(root)) {
                format = Format.XLS_95;
            }
        } catch (POIFSException e) {
            format = Format.UNKNOWN;
        }
        return format;
    }

	/**
	 * Assembles the first four bytes little-endian, so the constant matches bytes 0x50, 0x4B,
	 * 0x03, 0x04 in that order. In a file shorter than four bytes read() returns -1, masked to
	 * 0xFF, so such a file never matches.
	 */
	private static boolean isZipFile(File file) throws IOException {
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			int b0 = (int) (0xFF & is.read());
			int b1 = (int) (0xFF & is.read()) << 8;
			int b2 = (int) (0xFF & is.read()) << 16;
			int b3 = (int) (0xFF & is.read()) << 24;
			return (b0 | b1 | b2 | b3) == 0x04034b50;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					if (DebugFlags.debug) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads only the first line of the "mimetype" entry and accepts the two spreadsheet types; a
	 * missing entry or any other line gives UNKNOWN. The nested finally closes the zip even if
	 * closing the reader throws, and an unreadable zip throws IOException to the caller.
	 */
	private static Format detectOds(File file) throws IOException {
        final String ODF_MIMETYPE = "mimetype";
        final String ODF_SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";
        final String ODF_TEMPLATE = "application/vnd.oasis.opendocument.spreadsheet-template";

        InputStream is = null;
        BufferedReader reader = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            ZipEntry mimetype = zipFile.getEntry(ODF_MIMETYPE);
            if (mimetype == null) {
                return Format.UNKNOWN;
            }

            is = zipFile.getInputStream(mimetype);
            reader = new BufferedReader(new InputStreamReader(is));
            String mimetypeString = reader.readLine();
            if (ODF_SPREADSHEET.equals(mimetypeString) || ODF_TEMPLATE.equals(mimetypeString)) {
                return Format.ODS;
            } else {
                return Format.UNKNOWN;
            }

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } finally {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
        }
    }

	/**
	 * A zip whose mimetype entry is missing or names another type is reported as XLSX; a non-zip
	 * that no binary check recognises stays UNKNOWN.
	 */
	public static Format detectFormat(File file) throws IOException {
		Format format = detectBinaryFormat(file);
		if (format == Format.UNKNOWN) {
			if (isZipFile(file)) {
				format = detectOds(file);
                if (format == Format.UNKNOWN) {
                    format = Format.XLSX;
                }
			}
		}
		return format;
	}

	/**
	 * Content decides first and the MIME type is consulted only when it gives UNKNOWN; IOException
	 * from detectFormat passes to the caller.
	 */
	public static Format detectFormatByName(String MIME, String path)
			throws IOException {
		File file = new File(path);

		Format f = detectFormat(file);
		if (f == Format.UNKNOWN) {
			return detectCsv(MIME);
		} else {
			return f;
		}
	}

	/**
	 * Case-insensitive, so "TEXT/CSV" also gives CSV; a null MIME gives UNKNOWN.
	 */
	private static Format detectCsv(String MIME) {
		if ("text/csv".equalsIgnoreCase(MIME)) {
			return Format.CSV;
		}
		return Format.UNKNOWN;
	}
}
