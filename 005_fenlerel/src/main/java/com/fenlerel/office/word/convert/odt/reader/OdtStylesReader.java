/*
 * Reads the styles.xml entry of an ODT zip archive. openXmlStream opens it through the writer's
 * decrypting wrapper, and getStyleHandler supplies a DocumentStylesHandler bound to the same
 * writer as the root parse state. Opening records the size reported by the writer in fileSize, and
 * a missing entry raises OOXMLStreamMissing.
 */
package com.fenlerel.office.word.convert.odt.reader;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.elements.DocumentStylesHandler;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OdtStylesReader extends OdtReaderBase
{
	public OdtStylesReader(ZipFile file, OdtDocumentWriter writer)
	{
		super(file, writer);
		setNamespaces(OdtReaderBase.namespaces);
	}

	public Namespace getDocumentStyles() 
	{		
		return findNamespaceById(-100);
	}

	public ParseState getStyleHandler() 
	{
		// A new handler is built on every call, unlike the content reader, which caches one.
		return new DocumentStylesHandler((OdtDocumentWriter)getWriter());
	}
	
	@Override
	public InputStream openEntry(String entry)
	{				
		try
		{	
			ZipEntry zipEntry = zipFile.getEntry(entry);
			if (zipEntry == null)
			{
				throw new OOXMLStreamMissing();
			}						
			InputStream result = ((OdtDocumentWriter)getWriter()).wrapDecryptingStream(entry, zipFile.getInputStream(zipEntry));						
			// The zip entry's size is passed as the fallback, and ZipEntry.getSize returns -1 when
			// the archive does not record it.
			fileSize = ((OdtDocumentWriter)getWriter()).getSizeOrDefault(entry, zipEntry.getSize());
			return result;							
		}
		catch (Throwable _e) { throw rethrow(_e); }
	}

	@Override
	public InputStream openXmlStream() 
	{
		return openEntry("styles.xml");
	}	
	
	public long getFileSize()
	{				
		ZipEntry zipEntry = zipFile.getEntry("styles.xml");
		if (zipEntry == null)
		{
			throw new OOXMLStreamMissing();
		}						
		return ((OdtDocumentWriter)getWriter()).getSizeOrDefault("styles.xml", zipEntry.getSize());				
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
