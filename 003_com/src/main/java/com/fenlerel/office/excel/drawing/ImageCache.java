/*
 * Keeps a list of image entries whose bytes live in temporary files owned by a TempFileManager,
 * and hands out list indices as image ids. addStream and addBytes write the data to a temp file
 * and fill in a missing MIME type from the file name. They then append an ImageEntry and return
 * its index, or -1 on failure. Callers reach the data by entry: as raw bytes, a temp File, an open
 * RandomAccessFile, or a zlib-wrapped copy cached beside it in a ".inf" file. retain and release
 * count references per index, and release drops an entry from the list once its count reaches
 * zero, which shifts the indices of later entries.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Rect;

import com.fenlerel.util.StreamUtils;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ImageCache {

	/**
	 * One cached image: the temp file name holding its bytes (null for a fileless placeholder), a
	 * display name, a MIME type, a reference count and bounds.
	 */
	public static class ImageEntry {

		protected String fileName = null;
		protected String _name = null;
		protected String mimeType = null;
		/**
		 * Starts at 0 and is changed only by ImageCache.retain and release.
		 */
		protected int refCount = 0;
		protected Rect bounds = null;

		public Rect getBounds() {
			return bounds;
		}

		public String getMimeType() {
			return mimeType;
		}

		public int getRefCount() {
			return refCount;
		}

		public boolean isFileless() {
			return fileName == null;
		}

		/**
		 * Never returns null. When readBytes yields nothing (fileless entry, unopened file or read
		 * error), a 16-byte zero-filled array is returned instead.
		 */
		public byte[] getBytes(TempFileManager tempFiles) {
			byte[] result = readBytes(tempFiles);
			if (result == null) {
				result = new byte[16];
				Arrays.fill(result, (byte) 0);
			}
			return result;
		}

		/**
		 * Opens the temp file through the manager, reads it whole via its file descriptor and
		 * closes it in finally; any error is printed and leaves the result null.
		 */
		protected byte[] readBytes(TempFileManager tempFiles) {
			byte[] result = null;
			try {
				if (fileName != null) {
					RandomAccessFile raf = tempFiles.openFile(fileName);
					if (raf != null) {
						try {
							result = StreamUtils.readAllBytes(new FileInputStream(raf.getFD()));
						} finally {
							raf.close();
						}
					}
				}
			} catch (Throwable e) {
				assert (false);
				e.printStackTrace();
			}
			return result;
		}

		public ImageEntry(String fname, String name, String mimeType, Rect bounds) {
			fileName = fname;
			_name = name;
			this.mimeType = mimeType;
			this.bounds = bounds;
			applyDefaultBounds();
		}

		/**
		 * Acts only when no bounds were passed. EMF, WMF and PICT entries get a 200x200 rectangle
		 * at the origin, matched case-sensitively; other types keep null bounds.
		 */
		private void applyDefaultBounds() {
			if (bounds == null && mimeType != null) {
				if (mimeType.compareTo(mimeEmf) == 0) {
					bounds = new Rect(0, 0, 200, 200);
				}
				else if (mimeType.compareTo(mimeWmf) == 0) {
					bounds = new Rect(0, 0, 200, 200);
				}
				else if (mimeType.compareTo(mimePict) == 0) {
					bounds = new Rect(0, 0, 200, 200);
				}
			}
		}

		public String getFileName() {
			return fileName;
		}

		public String getName() {
			return _name;
		}
	}

	/**
	 * May be null, in which case the add methods return -1 for named data.
	 */
	private TempFileManager tempFiles = null;
	/**
	 * Created lazily by the first add. Null means empty, which getCount reports as 0.
	 */
	private ArrayList<ImageEntry> entries = null;

	public static String mimeEmf = "application/emf";
	public static String mimeWmf = "windows/metafile";
	public static String mimePict = "image/pict";
	public static String mimeJpeg = "image/jpeg";
	public static String mimePng = "image/png";
	public static String mimeDib = "image/dib";
	public static String mimeTiff = "image/tiff";

	/**
	 * Makes the file name's extension match the MIME type. For example, "pic1" with image/png
	 * becomes "pic1.png", while "a.JPEG" with image/jpeg is kept because the extension is
	 * lowercased before comparing. Unknown types and null arguments return the name unchanged.
	 */
	private String appendExtension(String fname, String mimeType) {
		try {
			if ((fname != null) && (mimeType != null)) {
				String lExt = null;
				int mark = fname.lastIndexOf('.');
				// mark > 0 ignores a leading dot, and the upper bound ignores a trailing dot. So
				// ".png" counts as having no extension and becomes ".png.png" for image/png.
				if ((mark > 0) && (mark < (fname.length() - 1))) {
					lExt = fname.substring(mark + 1);
					lExt = lExt.toLowerCase();
				}

				mimeType = mimeType.toLowerCase();
				if (mimeType.compareTo(mimeJpeg) == 0) {
					if ((lExt == null) || (lExt.compareTo("jpg") != 0 && lExt.compareTo("jpeg") != 0)) {
						fname += ".jpg";				
					}
				}
				else if (mimeType.compareTo(mimeEmf) == 0) {
					if ((lExt == null) || (lExt.compareTo("emf") != 0)) {
						fname += ".emf";				
					}
				}
				else if (mimeType.compareTo(mimeWmf) == 0) {
					if ((lExt == null) || (lExt.compareTo("wmf") != 0)) {
						fname += ".wmf";				
					}
				}
				else if (mimeType.compareTo(mimePict) == 0) {
					if ((lExt == null) || (lExt.compareTo("pic") != 0 && lExt.compareTo("pict") != 0)) {
						fname += ".pic";				
					}
				}
				else if (mimeType.compareTo(mimePng) == 0) {
					if ((lExt == null) || (lExt.compareTo("png") != 0)) {
						fname += ".png";				
					}
				}
				else if (mimeType.compareTo(mimeDib) == 0) {
					if ((lExt == null) || (lExt.compareTo("dib") != 0)) {
						fname += ".dib";				
					}
				}
				else if (mimeType.compareTo(mimeTiff) == 0) {
					if ((lExt == null) || (lExt.compareTo("tif") != 0 && lExt.compareTo("tiff") != 0)) {
						fname += ".tif";				
					}
				}
			}
		} catch (Throwable t) {
		}
		return fname;
	}

	/**
	 * Returns an empty string, not null, for a missing, trailing or unknown extension. For
	 * example, "Chart.TIFF" gives image/tiff after lowercasing.
	 */
	private String mimeFromExtension(String name) {
		String result = "";
		if (name != null) {
			int mark = name.lastIndexOf('.');
			if (mark > 0) {
				if (mark < (name.length() - 1)) {
					String ext = name.substring(mark + 1);
					ext = ext.toLowerCase();
					if (ext.compareTo("jpg") == 0) {
						result = mimeJpeg;
					}
					else if (ext.compareTo("jpeg") == 0) {
						result = mimeJpeg;
					}
					else if (ext.compareTo("emf") == 0) {
						result = mimeEmf;
					}
					else if (ext.compareTo("wmf") == 0) {
						result = mimeWmf;
					}
					else if (ext.compareTo("pic") == 0) {
						result = mimePict;
					}
					else if (ext.compareTo("pict") == 0) {
						result = mimePict;
					}
					else if (ext.compareTo("png") == 0) {
						result = mimePng;
					}
					else if (ext.compareTo("dib") == 0) {
						result = mimeDib;
					}
					else if (ext.compareTo("tif") == 0) {
						result = mimeTiff;
					}
					else if (ext.compareTo("tiff") == 0) {
						result = mimeTiff;
					}
				}
			}
		}
		return result;
	}

	public ImageCache(TempFileManager tempFiles) {
		this.tempFiles = tempFiles;
	}

	public int getCount() {
		return (entries == null) ? 0 : entries.size();
	}

	/**
	 * Deletes each entry's temp file and then empties the list. With no manager nothing is deleted
	 * or cleared, and an exception partway through leaves the list intact.
	 */
	public void clearEntries() {
		if ((entries != null) && (tempFiles != null)) {
			int size = entries.size();
			try {
				for (int i = 0; i < size; i++) {
					ImageEntry entry = entries.get(i);
					if ((entry != null) && (entry.fileName != null)) {
						tempFiles.deleteFile(entry.fileName);
					}
				}
				entries.clear();
			} catch (Throwable e) {
				assert(false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a file size in bytes cast to int. Fileless entries and any failure give 0.
	 */
	public int getEntrySize(int sid, ImageEntry entry) {
		int result = 0;
		if ((entry != null) && (entry.fileName != null)) {
			try {
				RandomAccessFile raf;
				switch (sid) {
				// these record types are measured by their compressed form
				case 61466:
				case 61467:
				case 61468:
					// getCompressedFile may build the .inf file on its first use for this entry,
					// so measuring can write to disk.
					raf = getCompressedFile(entry);
					if (raf != null) {
						result = (int) raf.length();
						raf.close();
					}
					break;
				default:
					raf = tempFiles.openFile(entry.fileName);
					result = (int) raf.length();
					raf.close();
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the new entry's index, or -1 when the name or manager is missing or the copy fails.
	 */
	public int addStream(InputStream is, String name, String mimeType, Rect bounds) {
		int result = 0;
		if (is == null) {
			// A null stream adds a fileless placeholder typed as JPEG whatever mimeType says; name
			// is not used.
			ImageEntry entry = new ImageEntry(null, null, mimeJpeg, bounds);
			if (entries == null) {
				entries = new ArrayList<ImageEntry>();
			}
			else {
				// The size before adding equals the new entry's index; for example, 3 existing
				// entries give index 3. A new list leaves result at 0.
				result = entries.size();
			}
			entries.add(entry);
		}
		else if (name == null) {
			result = (-1);
		}
		else if (tempFiles == null) {
			result = (-1);
		}
		else {
			try {
				// The extension is fixed first so the temp file name and the later
				// mimeFromExtension call agree.
				name = appendExtension(name, mimeType);
				RandomAccessFile raf = tempFiles.createFile(name);
				try {
					raf.seek(0);

					byte[] buf = new byte[4000];
					int read = 0;
					// Copies until read returns -1; a zero-length read simply loops again.
					do {
						read = is.read(buf);
						if (read > 0) {
							raf.write(buf, 0, read);
						}
					}
					while (read >= 0);
				} finally {
					raf.close();
				}

				if (mimeType == null) {
					mimeType = mimeFromExtension(name);
				}
				ImageEntry entry = new ImageEntry(name, name, mimeType, bounds);
				if (entries == null) {
					entries = new ArrayList<ImageEntry>();
				}
				else {
					result = entries.size();
				}
				entries.add(entry);
			} catch (Throwable e) {
				result = (-1);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * compress means data is already deflated, so it is inflated while being streamed into
	 * addStream. Otherwise the slice is written as given under name, without appendExtension.
	 */
	public int addBytes(byte[] data, int off, int length, String name, String mimeType, boolean compress, Rect bounds) {
		int result = 0;
		if (data == null) {
			result = addStream(null, name, mimeType, bounds);
		}
		else {
			if (name == null) {
				result = (-1);
			}
			else {
				if (tempFiles == null) {
					result = (-1);
				}
				else {
					if (compress) {
						InputStream is = null;
						ByteArrayInputStream b_is = null;
						b_is = new ByteArrayInputStream(data, off, length);
						is = new InflaterInputStream(b_is);
						try {
							result = addStream(is, name, mimeType, bounds);
						} catch (Throwable t) {
						} finally {
							try {
								is.close();
								b_is.close();
							} catch (Throwable ignore) {
							}
						}
					}
					else {
						try {
							// The name is used unchanged here, so a null mimeType is derived only
							// from whatever extension the caller supplied.
							RandomAccessFile raf = tempFiles.createFile(name);
							raf.seek(0);
							raf.write(data, off, length);
							raf.close();

							if (mimeType == null) {
								mimeType = mimeFromExtension(name);
							}
							ImageEntry entry = new ImageEntry(name, name, mimeType, bounds);
							if (entries == null) {
								entries = new ArrayList<ImageEntry>();
							}
							else {
								result = entries.size();
							}
							entries.add(entry);
						} catch (Throwable e) {
							result = (-1);
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Opens the entry's temp file and returns it, leaving closing to the caller. Returns null for
	 * fileless entries or when opening throws.
	 */
	public RandomAccessFile rotatePdfAroundCenter(ImageEntry entry) {
		RandomAccessFile result = null;
		try {
			if ((entry != null) && (entry.fileName != null)) {
				result = tempFiles.openFile(entry.fileName);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the manager's File for the entry's temp name, or null for fileless entries or when
	 * the manager throws.
	 */
	public File getFile(ImageEntry entry) {
		File result = null;
		try {
			if ((entry != null) && (entry.fileName != null)) {
				result = tempFiles.createTempFile(entry.fileName);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the entry's data wrapped in a zlib stream, cached in a sibling ".inf" temp file. An
	 * existing .inf file is reopened as it is; otherwise one is built by copying the source
	 * through a DeflaterOutputStream. The level is Deflater.NO_COMPRESSION, so the bytes are
	 * stored in deflate format without being shrunk. When the source is missing or the copy fails,
	 * the half-built .inf file is deleted and null is returned.
	 */
	public RandomAccessFile getCompressedFile(ImageEntry entry) {
		RandomAccessFile result = null;
		if ((entry != null) && (entry.fileName != null)) {
			String infoFileName = getInfoFileName(entry);
			if (infoFileName != null) {
				try {
					RandomAccessFile info = tempFiles.openFile(infoFileName);
					// A successful open means an earlier call already built the file; its content
					// is not checked again.
					if (info != null) {
						result = info;
					}
					else {
						info = tempFiles.createFile(infoFileName);
						info.seek(0);
						RandomAccessFile src = rotatePdfAroundCenter(entry);
						if (src == null) {
							info.close();
							info = null;
							tempFiles.deleteFile(infoFileName);
						}
						else {
							FileOutputStream fos = new FileOutputStream(info.getFD());
							Deflater def = new Deflater(Deflater.NO_COMPRESSION);
							DeflaterOutputStream oos = new DeflaterOutputStream(fos, def);

							byte[] buf = new byte[4000];
							int read = 0;
							boolean failed = false;
							try {
								do {
									read = src.read(buf);
									if (read > 0) {
										oos.write(buf, 0, read);
									}
								}
								while (read >= 0);
							} catch (Throwable t) {
								t.printStackTrace();
								failed = true;
							} finally {
								// finish writes the final deflate block and trailer before the
								// streams are closed.
								oos.finish();
								oos.close();
								fos.flush();
								fos.close();
								src.close();
							}
							if (failed) {
								info.close();
								info = null;
								tempFiles.deleteFile(infoFileName);
							}
							result = info;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the part after the last dot with "inf"; for example, "img7.png" gives "img7.inf"
	 * and "img7" gives "img7.inf". Unlike the other helpers, a dot at position 0 counts, so ".png"
	 * gives ".inf".
	 */
	protected String getInfoFileName(ImageEntry entry) {
		String result = null;
		if ((entry != null) && (entry.fileName != null) && (entry.fileName.length() > 0)) {
			int mark = entry.fileName.lastIndexOf(".");
			if (mark >= 0) {
				result = entry.fileName.substring(0, mark);
				result += ".inf";
			}
			else {
				result = entry.fileName + ".inf";
			}
		}
		return result;
	}

	public ImageEntry getEntry(int index) {
		ImageEntry result = null;
		if ((entries != null) && (index >= 0) && (index < entries.size())) {
			result = entries.get(index);
		}
		return result;
	}

	/**
	 * Counts down and removes the entry from the list at zero, including an entry that was never
	 * retained, so a single release removes a fresh entry. Removal shifts later indices down by
	 * one, and the temp file is left in place.
	 */
	public void release(int index) {
		ImageEntry entry = getEntry(index);
		if (entry != null) {
			if (entry.refCount > 0) {
				entry.refCount--;
			}
			if (entry.refCount <= 0) {
				entries.remove(entry);
			}
		}
	}

	/**
	 * Indices outside the list are ignored.
	 */
	public void retain(int index) {
		ImageEntry entry = getEntry(index);
		if (entry != null) {
			entry.refCount++;
		}
	}

	public File getFileByName(String fileName) {
		File result = null;
		try {
			if (fileName != null) {
				result = tempFiles.createTempFile(fileName);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Matches by identity (==), not equals, so an equal but separate entry gives -1.
	 */
	public int indexOf(ImageEntry entry) {
		if (entry == null) {
			return (-1);
		}
		else if (entries == null) {
			return (-1);
		}
		else {
			int m = entries.size();
			for (int i = 0; i < m; i++) {
				ImageEntry e = entries.get(i);
				if (e == entry) {
					return i;
				}
			}
			return (-1);
		}
	}

	/**
	 * Appends without touching temp files; a null entry is ignored.
	 */
	public void addEntry(ImageEntry entry) {
		if (entry != null) {
			if (entries == null) {
				entries = new ArrayList<ImageEntry>();
			}
			entries.add(entry);
		}
	}

	public TempFileManager getTempFiles() {
		return tempFiles;
	}
}
