package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.convert.docx.TextContext;

/**
 * Parses sdtContent children with the same handling as other block containers.
 */
public class SdtContentParser extends BlockContainerHandler 
{
	public SdtContentParser(TextContext ctx) 
	{
		super("sdtContent", ctx);
	}
}
