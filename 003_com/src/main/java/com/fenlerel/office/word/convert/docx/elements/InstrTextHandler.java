/*
 * Takes the text content of an instrText element and passes each chunk that onText receives
 * straight to the context's startParagraphStyle.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

public class InstrTextHandler extends TextElementHandler
{
	public InstrTextHandler(DocxWriterContext ctx)
	{
		super("instrText");
		assert(ctx != null);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
	}
	
	@Override
	protected void onText(String s, BaseOoxmlHandler handler) 
	{
		ctx.get().startParagraphStyle(s);
	}
	
	protected WeakReference<DocxWriterContext> ctx;
}
