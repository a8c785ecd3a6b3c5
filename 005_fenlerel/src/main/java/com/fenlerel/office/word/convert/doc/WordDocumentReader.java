/*
 * Opens a Word binary document stored in an OLE2 compound file and hands out its streams. The
 * constructor reads the file information block from the WordDocument stream to choose the table
 * stream name and, for encrypted files, to record the key size. setPassword then parses the
 * encryption header at the start of the table stream and builds the decryptor. Each of the three
 * stream accessors attaches whatever decryptor is current. copyEntries rewrites the file's entries
 * into an OLEStorage, skipping the top-level names listed in the filter.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.crypto.DocumentCipher;
import com.fenlerel.office.crypto.EncryptionHeader;
import com.fenlerel.office.crypto.EncryptionInfo;
import com.fenlerel.office.crypto.KeyedDocumentCipher;
import com.fenlerel.office.crypto.PasswordCipherFactory;
import com.fenlerel.office.crypto.PasswordKey;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.olewriter.OLEStorage;
import com.fenlerel.olewriter.OLEStream;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.poi.POIDocument;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;

public class WordDocumentReader extends POIDocument
{
	private DocumentCipher decryptor = null;
	private int encryptionKeySize = 0;
	private boolean rc4Flag = false;
	private String tableStreamName;

	/**
	 * The file information block is read before any password is set, so the stream has no
	 * decryptor; it is closed even if parsing throws.
	 */
	public  WordDocumentReader(DirectoryNode poiDoc, POIFSFileSystem nfs)
	{
		super(poiDoc, nfs);
		PoiDocumentStream wordReader = getWordDocumentStream();

		FileInformationBlock fib;
		try
		{
			fib = new FileInformationBlock(wordReader);
		}
		finally
		{
			wordReader.close();
		}
		// A flag in the file information block selects which of the two table streams holds the
		// tables.
		tableStreamName = "0Table";
		if (fib.isTable1Used())
			tableStreamName = "1Table";

		final boolean encrypted = fib.isEncrypted() && !fib.isObfuscated();
		if (encrypted)
			encryptionKeySize = fib.getEncryptionKeySize();
	}

	public boolean isRc4Encrypted()
	{
		return rc4Flag;
	}

	public void clearRc4Flag()
	{
		rc4Flag = false;
	}

	@SneakyThrows
	protected static POIFSFileSystem openFileSystem(RandomAccessFile file)
    {
		byte[] rtf_header = new byte[6];
		// The pointer is saved and restored so the file system is built from the caller's original
		// position rather than after the probe bytes.
		long filePositionBeforeProbe = file.getFilePointer();
		file.read(rtf_header);
		// Reject RTF files, which start with "{\rtf"
		if (rtf_header[0] == 0x7B && rtf_header[1] == 0x5C && rtf_header[2] == 0x72 &&
			    rtf_header[3] == 0x74 && rtf_header[4] == 0x66)
		    throw new BadWordFormatException("The document is a RTF file");
		file.seek(filePositionBeforeProbe);
		return new POIFSFileSystem(file);
	}

	public WordDocumentReader(RandomAccessFile file)
	{
		this(openFileSystem(file));
	}

	public WordDocumentReader(POIFSFileSystem nfs) 
	{
		this(nfs.getRoot(), nfs);		
	}

	/**
	 * Sets or resets the decryptor.
	 * @param pw the password, or null for none
	 */
	void setPassword(String pw)
	{
		// rc4Flag is cleared first and set again only on the keyed path; a null password also
		// drops the decryptor.
		rc4Flag = false;
		if (pw == null)
		{
			decryptor = null;
			return;
		}

		if (encryptionKeySize < 4)
			throw new BadWordFormatException();

		PoiDocumentStream tableStream = getTableStream();
		try
		{
			// The header is the first encryptionKeySize bytes of the table stream; a short read
			// throws BadWordFormatException.
			byte[] header = new byte[encryptionKeySize];
			int got = tableStream.read(header);
			if (got != encryptionKeySize)
				throw new BadWordFormatException();

			// The first little-endian int selects the cipher. 0x00010001 builds a cipher from the
			// header directly, 0x00020002 through 0x00020004 go through EncryptionInfo, and any
			// other value throws UnsupportedCryptographyException.
			int encryptionInfo = LittleEndian.getInt(header, 0);
			if (encryptionInfo == (0x0001 << 16) + 0x0001)
			{
				EncryptionHeader eih = new EncryptionHeader(header);
				PasswordCipherFactory df = new PasswordCipherFactory(pw, eih, true);
				decryptor = df.createCipher();
			}
			else
			{
				if (encryptionInfo == (0x0002 << 16) + 0x0002 || 
						encryptionInfo == (0x0002 << 16) + 0x0003 || 
						encryptionInfo == (0x0002 << 16) + 0x0004)
				{
					// Reading the header advanced the stream, so it is rewound here so
					// EncryptionInfo can parse from the beginning.
					tableStream.documentEntry.reset();
					EncryptionInfo info = new EncryptionInfo(tableStream.documentEntry);
					PasswordKey rih = new PasswordKey(pw, info);
					decryptor = new KeyedDocumentCipher(rih);
					rc4Flag = true;
				}
				else
					throw new UnsupportedCryptographyException();
			}
		}
		finally
		{
			tableStream.close();
		}
	}

	//ordinary accessors for document streams	
	public PoiDocumentStream getWordDocumentStream() 
	{
		PoiDocumentStream document = openStream("WordDocument");
		document.setDecryptor(decryptor, 0x44);
		return document;
	}

	public PoiDocumentStream getDataStream() 
	{
		PoiDocumentStream data = openStream("Data");
		data.setDecryptor(decryptor, 0);
		return data;
	}

	public PoiDocumentStream getTableStream() 
	{
		PoiDocumentStream table = openStream(tableStreamName);
		table.setDecryptor(decryptor, encryptionKeySize);
		return table;
	}

	private PoiDocumentStream openStream(String name)
	{
		return new PoiDocumentStream(directory.createDocumentInputStream(name));		
	}

	/**
	 * Copies the entries of the original document whose names are not in the filter.
	 */
	public void copyEntries(OLEStorage io, HashSet<String> filter)
	{
		// Only top-level names are checked against the filter; everything inside a copied
		// directory is copied.
		DirectoryNode entry = filesystem.getRoot();
		for (Iterator<Entry> iter = entry.getEntries(); iter.hasNext();)
		{
			Entry child = iter.next();
			if (!filter.contains(child.getName()))
				copyEntry(io, entry, child);
		}
	}

	private void copyEntry(OLEStorage io, DirectoryNode root, Entry source)
	{
		if (source.isDirectoryEntry())
		{
			// recurse for folders
			String name = source.getName();
			ClassID summary = ((DirectoryNode) source).getStorageClsid();
			assert (summary != null);

			byte[] cid = summary.getBytes();
			io.createStorage(name, cid);

			// enterStorage and goBack bracket the recursion, so that children are created inside
			// the new storage and later siblings return to the parent.
			io.enterStorage(name);

			DirectoryEntry entry = (DirectoryEntry) source;
			for (Iterator<Entry> iter = entry.getEntries(); iter.hasNext();)
			{
				Entry child = iter.next();
				// The directory itself becomes the root for its children, so their stream names
				// are resolved inside it.
				copyEntry(io, (DirectoryNode) source, child);
			}

			io.goBack();
		}
		else
		{
			// copy the stream
			copyStream(io, root, source);
		}
	}

	@SneakyThrows
	private void copyStream(OLEStorage io, DirectoryNode root, Entry source)
	{
		try
		{
			String name = source.getName();
			PoiDocumentStream in = new PoiDocumentStream(root.createDocumentInputStream(name));

			try
			{
				// copy the contents into a new stream
				byte[] buffer = new byte[8 * 1024];
				OLEStream out = io.createStream(name);

				try
				{
					// until we reached the end of the stream
					while (!in.isAtEnd())
					{
						// read some data
						int bytes = in.read(buffer);

						// write some data
						out.write(buffer, 0, bytes);
					}
				}
				finally
				{
					// The output is closed before the input, and both are closed even if a read or
					// write throws.
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (POIFSException ex)
		{
			// A stream that POI cannot read is reported and skipped, and the remaining entries are
			// still copied.
			ex.printStackTrace();
		}
	}
}
