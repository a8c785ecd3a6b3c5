/*
 * Reacts to each tab element by calling onSoftHyphen on the inline content listener once, after
 * the base class has started the element; the element's attributes are not read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TabHandler extends ElementHandler
{
    protected WeakReference<InlineContentListener> lref;

    public TabHandler(InlineContentListener listener)
    {
        super("tab");

        assert listener != null;
        // The listener is held weakly and asserted non-null, so the caller must keep it alive
        // until the element has been parsed.
        lref = new WeakReference<InlineContentListener>(listener);
    }

    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler)
        throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        InlineContentListener listener = lref.get();
        listener.onSoftHyphen();
    }
}
