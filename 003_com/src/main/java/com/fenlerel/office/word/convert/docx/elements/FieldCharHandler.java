/*
 * Reacts to a fldChar element according to its fldCharType attribute, and skips any children it
 * has.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FieldCharHandler extends SimpleElementHandler
{
	public FieldCharHandler(DocxWriterContext ctx)
	{
		super("fldChar");
		assert(ctx != null);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attr) 
	{
		// Every nested element is skipped, so only the attributes of fldChar itself are ever read.
		handler.redirectToSkip();
	}
	
	@Override
	public void open(String uri, Attributes attr,
			BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		String s = getAttributeValue(attr, "fldCharType", handler);
		// A missing fldCharType does nothing. On the context, begin calls endTextBox, end calls
		// beginTextBox and separate calls beginHyperlink. Any other value throws an
		// OOXMLException.
		if (s != null)
		{
			if (s.compareTo("begin") == 0)
			{
				ctx.get().endTextBox();			
			}
			else if (s.compareTo("end") == 0)
			{
				ctx.get().beginTextBox();
			}
			else if (s.compareTo("separate") == 0)			
			{
				ctx.get().beginHyperlink();
			}
			else
			{
				throw new OOXMLException();
			}
		}
	}
	
	protected WeakReference<DocxWriterContext> ctx;
}
