/*
 * Parses a footer stream of the package: the base class opens the named zip entry, and parsing
 * starts at a block-container root handler named "ftr".
 */
package com.fenlerel.office.word.convert.docx.headerfooter;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.util.zip.ZipFile;

/**
 * Footer part of the document.
 */
public class FooterPart extends HeaderFooterPart {
	public FooterPart(ZipFile file, DocxStreamNames streamNames,
			DocxWriterContext ctx, String contentType) {
		super(file, streamNames, ctx, contentType);
		// Built once here, so every parse of this part reuses the same root handler.
		footer = new FooterStreamPart("ftr", ctx);
	}

	@Override
	public ParseState createRootState() {
		return footer;
	}

	protected FooterStreamPart footer;
}
