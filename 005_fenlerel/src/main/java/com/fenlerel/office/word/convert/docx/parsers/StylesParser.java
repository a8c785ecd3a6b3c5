/*
 * Part parser that wraps a DocumentElement built from the shared DocxContext and returns it as the
 * handler for the parsed content. The stream it opens is the entry named by getDocumentPath, and
 * its root handler is the one registered for namespace id -1.
 */
package com.fenlerel.office.word.convert.docx.parsers;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.NamespaceHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.elements.DocumentElement;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.InputStream;
import java.util.zip.ZipFile;

public class StylesParser extends BasePartParser
{
	protected DocumentElement stylesHandler;

	public StylesParser(ZipFile zipFile, DocxStreamNames documentPaths, DocxContext context)
	{
		super(zipFile, documentPaths, context);
		this.stylesHandler = new DocumentElement(context);
	}

	@Override
	public InputStream openPartStream()
	{
		return openEntryStream(streamNames.getDocumentPath());
	}

	public ParseState getDocumentHandler()
	{
		return stylesHandler;
	}

	public NamespaceHandler getRootHandler()
	{
		return getNamespaceHandler(-1);
	}
}
