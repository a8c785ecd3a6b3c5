/*
 * Handles an empty endnoteRef marker: opening it makes one onFootnoteRef call on the weakly held
 * inline content listener, and it does nothing else.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class EndnoteRefHandler extends ElementHandler 
{
	public EndnoteRefHandler(InlineContentListener listener)
	{
		super("endnoteRef");
		assert(listener != null);
		bodyRef = new WeakReference<InlineContentListener>(listener);
	}
	
	@Override
	public void open(String uri, Attributes attr, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		// The listener must still be reachable here, because the weak reference alone does not
		// keep it alive.
		bodyRef.get().onFootnoteRef();
	}
	
	protected WeakReference<InlineContentListener> bodyRef;
}
