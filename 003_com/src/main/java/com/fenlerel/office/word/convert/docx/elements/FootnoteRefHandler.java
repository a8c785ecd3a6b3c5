/*
 * Handles an empty footnoteRef marker: opening it makes one onEndnoteRef call on the weakly held
 * inline content listener and does nothing more.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FootnoteRefHandler extends ElementHandler
{
	public FootnoteRefHandler(InlineContentListener listener)
	{
		super("footnoteRef");
		assert(listener != null);
		bodyRef = new WeakReference<InlineContentListener>(listener);
	}
	
	@Override
	public void open(String uri, Attributes attr, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		// get() must return a live listener here, because the handler holds only a weak reference
		// to it.
		bodyRef.get().onEndnoteRef();
	}
	
	protected WeakReference<InlineContentListener> bodyRef;
}
