/*
 * Writes a workbook into a new compound document and, when the workbook has a password, encrypts
 * its record stream on the way. doExport runs writeDocument first. For sheet 0 with a source file,
 * writeDocument copies every stream of that file except the top-level workbook stream; in every
 * other case it writes two summary property tables. writeWorkbook then adds the workbook stream.
 * With a password, the workbook is first saved in clear to a temp file and then copied record by
 * record through copyStream, which inserts a 58-byte record and encrypts record bodies. The
 * password field is set in writeWorkbook and read by copyStream and reportProgress.
 */
package com.fenlerel.office.excel.chart2;

import com.fenlerel.office.crypto.EncryptedStream;
import com.fenlerel.office.crypto.EncryptionVersion1;
import com.fenlerel.office.excel.export.ExportTask;
import com.fenlerel.olewriter.DirectoryEntry2;
import com.fenlerel.olewriter.OleEntryTable;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.poifs.filesystem.h;
import org.apache.poi.poifs.filesystem.k;
import org.apache.poi.util.LittleEndian;

public class OleExporter extends ExportTask
{
	public static int counter = 0;
	/** the clear workbook stream of a password-protected workbook, before it is encrypted */
	private static final String TEMP_FILE_NAME = "workbook.bin";
	/**
	 * Needed when the workbook has a password: it holds the clear temp file that copyStream reads
	 * and that writeWorkbook deletes afterwards.
	 */
	protected TempFileManager tempFiles;

	public OleExporter(ExportListener listener, an workbook, String fileName, int sheetIndex, TempFileManager tempFiles)
	{
		super(listener, workbook, fileName, sheetIndex);
		this.tempFiles = tempFiles;
	}

	/**
	 * Writes two property tables, each under an empty name with the same stream type and an empty
	 * sector buffer; the second stores one current time under both ids 12 and 13, so they match.
	 */
	private void writeSummary(OleFileWriter writer) throws IOException
	{
		DirectoryEntry2 dir = new DirectoryEntry2();
		OleEntryTable t = new OleEntryTable();
		dir.setName("");
		dir.setStreamType(131078);
		t.addShort(1, (short) 1252);
		t.addBoolean(11, false);
		t.addPlaceholder(12);
		t.addStrings(13, null);
		t.addText(15, null);
		t.addBoolean(16, false);
		t.addBoolean(19, false);
		t.addBoolean(22, false);
		t.addInt(23, (12 << 16));
		byte[] buffer = new byte[] {};
		dir.addSector(t, buffer);
		dir.write(writer);
		dir = new DirectoryEntry2();
		t = new OleEntryTable();
		dir.setName("");
		dir.setStreamType(131078);
		t.addShort(1, (short) 1252);
		t.addText(4, "Acme Sheets");
		t.addText(8, "Acme Sheets");
		long curtime = System.currentTimeMillis();
		t.addTime(12, curtime);
		t.addTime(13, curtime);
		t.addText(18, "Microsoft Excel");
		t.addInt(19, 0);
		dir.addSector(t, buffer);
		dir.write(writer);
	}

	/**
	 * Evaluates to the opposite of the class's assertion status, so every check guarded by
	 * !assertionsDisabled runs only when assertions are enabled for this class.
	 */
	static final boolean assertionsDisabled = true
			&& !OleExporter.class.desiredAssertionStatus();
	/**
	 * Null when the workbook has no password; then the stream is written directly and progress is
	 * not rescaled.
	 */
	protected String password;

	/**
	 * Copies the clear record stream from filename to stream, keeping each record's four-byte
	 * header in clear and sending bodies through encryptedStream. Every byte written to stream is
	 * matched by an equal skip or write on encryptedStream, so its position stays equal to the
	 * output position; a mismatch would shift the cipher for all later records. The buffer must
	 * hold a header plus a body of up to 8224 bytes.
	 */
	private void copyStream(File filename, OutputStream stream, byte[] buffer) throws IOException
	{
		EncryptionVersion1 enc;
		FileInputStream in = null;
		try
		{
			enc = new EncryptionVersion1();
			EncryptedStream encryptedStream = new EncryptedStream(password, enc, true);
			boolean encryption = false;
			in = new FileInputStream(filename);
			int size = (int) filename.length();
			// The added 4+6+2*16+16 equals 58, the size of the inserted record, so totalSize
			// matches the bytes that will be written.
			int totalSize = size + 4 + 6 + 2*16 + 16;
			int writtenSize = 0;
			int inBlockWritten = 0;
			while (true)
			{
				int len = 4;
				int readCount = in.read(buffer, 0, len);
				// Fewer than four header bytes ends the copy; this is how the end of the file is
				// detected.
				if (readCount != len)
				{
					break;
				}
				int id = LittleEndian.ac(buffer);
				int dataLength = LittleEndian.O(buffer, 2);
				if (!assertionsDisabled)
				{
					if (dataLength > 8224)
					{
						throw new AssertionError();
					}
				}
				// Until the inserted record has been written, leading records with id 0x0809 pass
				// through; the first record with any other id gets the 58-byte record written
				// ahead of it.
				if (!encryption)
				{
					switch(id)
					{
						default:
						{
							encryptedStream.skip(58);
							// A header of 0x2F with length 54, plus its four header bytes, gives
							// the 58 bytes written; enc fills the body from offset 4, and the skip
							// above counts those bytes as clear output.
							LittleEndian.a(buffer, (short) 0x2F);
							LittleEndian.a(buffer, 2, (short) 54);
							enc.writeTo(buffer, 4);
							//writing filepass record
							stream.write(buffer, 0, 58);
							writtenSize += 58;
							inBlockWritten += 58;
							encryption = true;
						}
						break;
						case 0x0809: break;
					}
				}
				// Reading the body to offset 4 overwrites what the inserted record left there,
				// which is why the header is rewritten from id and dataLength below.
				len = dataLength;
				readCount = in.read(buffer, 4, len);
				if (!assertionsDisabled)
				{
					if (readCount != dataLength)
					{
						throw new AssertionError();
					}
				}

				LittleEndian.a(buffer, (short) id);
				LittleEndian.a(buffer, 2, (short) dataLength);

				// Header bytes of every record stay clear.
				encryptedStream.skip(4);

				if (encryption)
				{
					switch(id)
					{
					case 0x0085: // stream offset shifted by the inserted 58-byte record, left unencrypted
						// For example, a stored offset of 1000 becomes 1058; those four bytes are
						// skipped, so the adjusted value stays clear and only the rest of the body
						// is encrypted.
						LittleEndian.r(buffer, 4, LittleEndian.Q(buffer, 4) + 58);
						encryptedStream.skip(4);
						encryptedStream.write(buffer, 8, dataLength - 4);
						break;
					// these records are written unencrypted
					case 0x00E1:
					case 0x0138:
					case 0x0194:
					case 0x0195:
					case 0x0196:
					case 0x0809:
						encryptedStream.skip(dataLength);
						break;
					default:
						encryptedStream.write(buffer, 4, dataLength);
						break;
					}
				}
				else
				{
					encryptedStream.skip(dataLength);
				}
				stream.write(buffer, 0, 4 + dataLength);
				writtenSize += 4 + dataLength;
				inBlockWritten += 4 + dataLength;
				// Maps the copy onto 60 to 100 percent, reported at most once per 8 KiB written;
				// with totalSize 1,000,058 and writtenSize 500,029 it reports 500029*40/1000058 +
				// 60 = 80.
				if (inBlockWritten >= 8*1024)
				{
					inBlockWritten = 0;
					int progress = (writtenSize * 40) / totalSize + 60;
					listener.onPageProgress(progress);
				}
			}
			listener.onPageProgress(100);
			// Closing here and nulling in tells the finally block there is nothing left to close.
			in.close();
			in = null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Opens the workbook stream in the compound writer, or, with a password, a
	 * SeekableOutputStream over a temp file, and lets the workbook write itself into it using the
	 * shared buffer. In the password case it then opens the writer stream and feeds the temp file
	 * through copyStream. The first stream must be closed before copyStream reads the file.
	 */
	private void writeWorkbook(OleFileWriter writer) throws IOException
	{
		File file = null;
		OutputStream stream = null;
		try
		{
			password = _workbook.apz();
			if (password == null)
			{
				stream = writer.createStream(an.eJA[0]);
			}
			else
			{
				if (!assertionsDisabled)
				{
					if (tempFiles == null)
					{
						throw new AssertionError();
					}
				}
				file = tempFiles.createTempFile(TEMP_FILE_NAME);
				stream = new SeekableOutputStream(file);
			}

			byte[] buffer = null;
			
			// try progressively smaller buffers, with a small one as last resort
			
			try
			{
				// Starts at 8224*90 = 740,160 bytes and, on any allocation failure, retries with
				// 40, 30, 20 and finally 2 times 8224; even the last, 16,448 bytes, holds a header
				// plus an 8224-byte body, as copyStream needs.
				System.gc();
				System.gc();
				buffer = new byte[8224 * 90];
				System.gc();
			}
			catch (Throwable e)
			{
				try
				{
					System.gc();
					System.gc();
					buffer = new byte[8224 * 40];
				}
				catch (Throwable e2)
				{
					try
					{
						System.gc();
						System.gc();
						buffer = new byte[8224 * 30];
					}
					catch (Throwable e3)
					{
						try
						{
							System.gc();
							System.gc();
							buffer = new byte[8224 * 20];
						}
						catch (Throwable e4)
						{
							System.gc();
							System.gc();
							buffer = new byte[8224 * 2];
						}
					}
				}
			}
			
			// The same buffer is passed here and later to copyStream, together with this exporter.
			_workbook.a(stream, 0, buffer, this);
			stream.close();
			stream = null;
			if (password != null)
			{
				stream = writer.createStream(an.eJA[0]);
				copyStream(file, stream, buffer);
				stream.close();
				stream = null;
			}
		}
		finally
		{
			System.gc();
			System.gc();
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
			}
			// The temp file name is deleted whenever tempFiles is set, even when no password
			// created the file, and also after a failure.
			if (tempFiles != null)
			{
				tempFiles.deleteFile(TEMP_FILE_NAME);
			}
		}
	}

	/**
	 * Returns true when the copy or the summary write finished; any Throwable goes to
	 * listener.onError and gives false. doExport ignores the result and goes on to writeWorkbook.
	 */
	private boolean writeDocument(OleFileWriter writer)
	{
		boolean ret = false;
		if (sheetIndex == 0 && fileName != null)
		{
			try
			{
                RandomAccessFile rwfile = new RandomAccessFile(fileName, "r");
				k fs = new k(rwfile);
				org.apache.poi.poifs.filesystem.b root = fs.sY();
				// name is the one top-level stream skipped below, because writeWorkbook writes it
				// afterwards.
				String name = an.l(root);
				// Walks the tree depth first without recursion: entering a directory pushes the
				// current iterator and the directory, and the writer gets an entry of the same
				// name.
				Iterator iterator = root.aGm();
				ArrayList iterateStack = new ArrayList();
				ArrayList parentDirectories = new ArrayList();
				byte[] copybuffer = new byte[4000];
				while (iterator.hasNext())
				{
					h pd = (h) iterator.next();
					if (pd.bnm())
					{
						String childName = ((org.apache.poi.poifs.filesystem.b) pd).getName();
						writer.createEmptyEntry(childName);
						writer.hasEntry(childName);
						iterateStack.add(iterator);
						parentDirectories.add((org.apache.poi.poifs.filesystem.b) pd);
						iterator = ((org.apache.poi.poifs.filesystem.b) pd).aGm();
					}
					else if (pd.bns())
					{
						String entryName = pd.getName();
						int stacksize = iterateStack.size();
						if (stacksize == 0 && entryName.compareTo(name) == 0)
						{
							// we finaly must save workbook at the end
						}
						else
						{
							// Save all streams without reencrypting
							OleOutputStream oleos = writer.createStream(entryName);
							// Streams are opened from the directory on top of parentDirectories,
							// or from root at the top level.
							org.apache.poi.poifs.filesystem.b parent = root;
							stacksize = parentDirectories.size();
							if (stacksize > 0)
							{
								parent = (org.apache.poi.poifs.filesystem.b) parentDirectories.get(stacksize - 1);
							}
							org.apache.poi.poifs.filesystem.d oldis = parent.ns(entryName);
							// Copies in 4000-byte chunks until available() reports 0 or a read
							// returns nothing.
							while (oldis.available() > 0)
							{
								int readed = oldis.read(copybuffer);
								if (readed <= 0)
									break;
								oleos.write(copybuffer, 0, readed);
							}
							oleos.close();
							oldis.close();
						}
					}
					// When the current level is used up, pops saved iterators, calling
					// writer.goBack once per level, until one still has entries; an empty
					// directory is left at once the same way.
					if (!iterator.hasNext())
					{
						// back to parent dir
						int stacksize = iterateStack.size();
						while (stacksize > 0)
						{
							iterator = (Iterator) iterateStack.get(stacksize - 1);
							iterateStack.remove(stacksize - 1);
							stacksize--;
							parentDirectories.remove(stacksize);
							writer.goBack();
							stacksize = iterateStack.size();
							if (iterator.hasNext())
							{
								break;
							}
						}
					}
				}
				ret = true;
			}
			catch (Throwable e)
			{
				ret = false;
				System.gc();
				listener.onError(e);
			}
		}
		else
		{
			try
			{
				writeSummary(writer);
				ret = true;
			}
			catch (Throwable e)
			{
				ret = false;
				System.gc();
				listener.onError(e);
			}
		}
		return ret;
	}

	/**
	 * With a password, the workbook write is mapped onto 0 to 60 percent (50 becomes 30), leaving
	 * 60 to 100 for copyStream; without one, the value passes through unchanged.
	 */
	public void reportProgress(int progress)
	{
		if (password != null)
		{
			progress = (progress * 60) / 100;
		}
		listener.onPageProgress(progress);
	}

	@Override
	protected void doExport(File tempFile) throws IOException
	{
		// Order matters: copied streams go in first, then the workbook stream, then the writer is
		// closed.
		OleFileWriter writer = new OleFileWriter(tempFile);
		writeDocument(writer);
		writeWorkbook(writer);
		writer.close();
	}
}
