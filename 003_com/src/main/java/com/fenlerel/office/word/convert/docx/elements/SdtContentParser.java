/*
 * Handles an "sdtContent" element entirely through the block-container behaviour inherited from
 * BlockContainerHandler, using the given context.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.convert.docx.DocxWriterContext;

public class SdtContentParser extends BlockContainerHandler 
{
	public SdtContentParser(DocxWriterContext ctx) 
	{
		super("sdtContent", ctx);
	}
}
