/*
 * Parses a header stream the same way FooterPart parses footers, but its root is a
 * FooterStreamPart named "hdr"; the last constructor argument is the zip entry name.
 */
package com.fenlerel.office.word.convert.docx.headerfooter;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.util.zip.ZipFile;

/**
 * Header part of the document.
 */
public class HeaderPart extends HeaderFooterPart {
	public HeaderPart(ZipFile file, DocxStreamNames streamNames,
			DocxWriterContext ctx, String contentType) {
		super(file, streamNames, ctx, contentType);
		header = new FooterStreamPart("hdr", ctx);
	}
	
	@Override
	public ParseState createRootState() {
		return header;
	}
	
	protected FooterStreamPart header;
}
