package com.fenlerel.office.word.convert.docx.headerfooter;

import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.BlockContainerHandler;

/**
 * Root element handler of header and footer streams.
 */
public class FooterStreamPart extends BlockContainerHandler {
	/**
	 * The name is the root element name; the shown callers pass "hdr" or "ftr".
	 */
	public FooterStreamPart(String name, DocxWriterContext ctx) {
		super(name, ctx);
	}
}
