/*
 * Part parser for the settings entry: it opens the path from getSettingsPath and returns a
 * SettingsHandler, which writes its results into the DocxContext, as the document handler.
 */
package com.fenlerel.office.word.convert.docx.settings;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.NamespaceHandler;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.parsers.BasePartParser;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.InputStream;
import java.util.zip.ZipFile;

public class SettingsPartParser extends BasePartParser
{
	protected SettingsHandler settingsHandler;

	public SettingsPartParser(ZipFile zipFile, DocxStreamNames documentPaths, DocxContext context)
	{
		// The context goes only to the handler; this base constructor passes null as the parser's
		// own context.
		super(zipFile, documentPaths);
		this.settingsHandler = new SettingsHandler(context);
	}

	@Override
	public InputStream openPartStream()
	{
		String path = streamNames.getSettingsPath();
		// A package without a settings path fails here, so parseDocument throws before any parsing
		// begins.
		if (path == null)
		{
			throw new OOXMLStreamMissing();
		}
		return openEntryStream(path);
	}

	public ParseState getDocumentHandler()
	{
		return settingsHandler;
	}

	public NamespaceHandler getRootHandler()
	{
		return getNamespaceHandler(-1);
	}
}
