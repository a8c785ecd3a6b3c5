package com.fenlerel.office.word.convert.docx.parts;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.word.convert.docx.elements.DocumentHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Main document part. Unlike the other parts, it hands the text context to the base class as well
 * as to its handler.
 */
public class DocumentPart extends BasePart
{
	protected DocumentHandler reader;

	public DocumentPart (ZipFile zipFile,
                         DocxStreamNames streamnames,
                         DocxWriterContext ctx)
	{
		super(zipFile, streamnames, ctx);
		reader = new DocumentHandler(ctx);
	}

	/**
	 * Get the stream for this document part
	 * @return The opened stream
	 */
	@Override
	public InputStream openStream() throws OOXMLException, IOException
	{
		// There is no fallback here, so a missing entry surfaces as whatever openEntryStream
		// throws.
		return openEntry(streamNames.getDocumentPath());
	}

	/**
	 * Create the root namespace of this document part
	 * @return The namespace object
	 */
	@Override
	public Namespace createRootNamespace()
	{
		// -1 is the wordprocessingml main namespace in BasePart's table.
		return findNamespaceById (-1);
	}

	/**
	 * Create the root parser state of this document part
	 * @return The parser state object
	 */
	@Override
	public ParseState createRootState()
	{
		// The same handler instance is returned on every call.
		return reader;
	}
}
