package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Reads the numbering part through a NumberingPart state, trying a second path when the first
 * entry is absent from the zip.
 */
public class FallbackDocumentPart extends BasePart
{
    ///////////////// cached data /////////////////////

	protected NumberingPart reader;

    ///////////////// constructor /////////////////////

	public FallbackDocumentPart (ZipFile zipFile,
                                  DocxStreamNames streamNames,
                                  DocxWriterContext ctx)
	{
		// No text context is passed to the base class; only the NumberingPart receives it.
		super(zipFile, streamNames);
		reader = new NumberingPart(ctx);
	}

    ///////////////// BasePart implementation /////////////////////

	/**
	 * Get the stream for this document part
	 * @return The opened stream
	 */
	@Override
	public InputStream openStream() throws OOXMLException, IOException
	{
		InputStream numberingStream = null;
		// A null name here makes openStream return null without trying the alternative path.
		String name = streamNames.getExistingNumbering();
		if (name != null) {
			try {
				numberingStream = openEntry(name);
			} catch (OOXMLStreamMissing exc) {
				// try the alternative numbering path if the stream is missing
				name = streamNames.getNumberingPath(true);
				// A null alternative name also yields null. If that entry is missing too, its
				// exception propagates.
				if (name != null) {
					// use '/' instead of '//'
					name = name.replace("//", "/");
					numberingStream = openEntry(name);
				}
			}
		}
		return numberingStream;
	}

	/**
	 * Create the root namespace of this document part
	 * @return The namespace object
	 */
	@Override
	public Namespace createRootNamespace()
	{
		return findNamespaceById (-1);
	}

	/**
	 * Create the root parser state of this document part
	 * @return The parser state object
	 */
	@Override
	public ParseState createRootState()
	{
		return reader;
	}
}
