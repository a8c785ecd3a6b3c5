/*
 * Shared base for header and footer parts. It reads its XML from the zip entry named at
 * construction and resolves the root namespace through id -1. Choosing the root handler is left to
 * each subclass's createRootState.
 */
package com.fenlerel.office.word.convert.docx.headerfooter;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public abstract class HeaderFooterPart extends BasePart {
	public HeaderFooterPart(ZipFile file, DocxStreamNames streamNames,
			DocxWriterContext ctx, String streamName) {
		super(file, streamNames, ctx);
		// The constructor's last argument becomes the entry name that openStream opens.
		_streamName = streamName;
	}

	// Name of the zip entry this part is read from.
	String _streamName;

	@Override
	public InputStream openStream() throws OOXMLStreamMissing, IOException {
		assert _streamName != null;
		return openEntry(_streamName);
	}

	@Override
	public Namespace createRootNamespace() {
		return findNamespaceById(-1);
	}
}
