/*
 * Opens the content.xml entry of an ODT zip archive for parsing, either through the writer's
 * decrypting wrapper or as the raw stored bytes. It supplies one reused DocumentContentHandler as
 * the root parse state. Each open records the entry's size in fileSize as a side effect, and a
 * missing entry raises OOXMLStreamMissing.
 */
package com.fenlerel.office.word.convert.odt.reader;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.elements.DocumentContentHandler;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OdtContentReader extends OdtReaderBase
{
	protected DocumentContentHandler styleHandler;
	
	public OdtContentReader(ZipFile zipFile, OdtDocumentWriter writer)
	{
		super(zipFile, writer);		
	}
	
	@Override
	public InputStream openXmlStream()
	{
		return openEntry("content.xml");
	}
	
	public InputStream openContentStream()
	{
		// Skips the writer's decrypting wrapper, so callers get the stored bytes and fileSize is
		// the plain zip entry size.
		return openEntryStream("content.xml", true);
	}

	public ParseState getStyleHandler()
	{
		// Created on the first call and returned unchanged afterwards, so every parse by this
		// reader shares one handler.
		if (styleHandler == null)
		{
			styleHandler = new DocumentContentHandler();			
		}
		return styleHandler;
	}
	
	public Namespace getDocumentStyles()
	{
		return findNamespaceById(-100);
	}
	
	@Override
	public InputStream openEntry(String entry)
	{						
		return openEntryStream(entry, false);			
	}
	
	public InputStream openEntryStream(String entry, boolean skipPreprocessing)
	{				
		try
		{	
			ZipEntry zipEntry = zipFile.getEntry(entry);
			if (zipEntry == null)
			{
				throw new OOXMLStreamMissing();
			}						
			InputStream result;
			if (skipPreprocessing)
			{
				result = zipFile.getInputStream(zipEntry);
				fileSize = zipEntry.getSize();
			}
			else
			{
				result = ((OdtDocumentWriter)getWriter()).wrapDecryptingStream(entry, zipFile.getInputStream(zipEntry));
				fileSize = ((OdtDocumentWriter)getWriter()).getSizeOrDefault(entry, zipEntry.getSize());
			}						
			return result;							
		}
		catch (Throwable _e) { throw rethrow(_e); }		
	}

	public long getFileSize() 
	{
		ZipEntry zipEntry = zipFile.getEntry("content.xml");
		if (zipEntry == null)
		{
			throw new OOXMLStreamMissing();
		}						
		return ((OdtDocumentWriter)getWriter()).getSizeOrDefault("content.xml", zipEntry.getSize());
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, so the caught exception,
		// OOXMLStreamMissing included, leaves unchanged; the RuntimeException return type only
		// lets callers write "throw".
		throw (T) thrown;
	}
}
