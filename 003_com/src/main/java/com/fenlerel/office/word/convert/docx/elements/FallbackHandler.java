/*
 * Handles a Fallback element registered under namespace id -8. Each child whose local name,
 * resolved against namespace id -1, is pict gets a fresh PictHandler bound to the same listener
 * and context. Every other child is skipped.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FallbackHandler extends ElementHandler
{
	public FallbackHandler(InlineContentListener listener, DocxWriterContext ctx)
	{
		super(-8, "Fallback");
		assert(ctx != null);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
		assert listener != null;
		bodyRef = new WeakReference<InlineContentListener>(listener); 
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attr) throws OOXMLException 
	{
		String localName = getLocalName(uri, handler.findNamespaceById(-1));		
		if (localName.compareTo("pict") == 0)
		{
			// Both weak references are dereferenced at this point, so the listener and the context
			// must still be alive when a pict child arrives.
			PictHandler pictHandler = new PictHandler(bodyRef.get(), ctx.get());
			startChild(pictHandler, handler, uri, attr);
		}
		else
		{
			handler.redirectToSkip();
		}
	}
	
	protected WeakReference<DocxWriterContext> ctx;
	protected WeakReference<InlineContentListener> bodyRef; 
}
