/*
 * Handles an AlternateContent element in the namespace registered under id -8 by reading only its
 * Fallback child. The Fallback child is passed to a FallbackHandler with the same inline listener
 * and writer context, and every other child is skipped.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AlternateContentHandler extends ElementHandler
{
    /**
     * Context and listener are held weakly, so the caller must keep both alive while the element
     * is parsed; the constructor asserts that neither is null.
     */
    protected WeakReference<DocxWriterContext> ctx;
    protected WeakReference<InlineContentListener> lref;

    public AlternateContentHandler(InlineContentListener listener, DocxWriterContext ctx)
    {
        super(-8, "AlternateContent");

        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        assert listener != null;
        lref = new WeakReference<InlineContentListener>(listener);
    }

    public void handleOther(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
    {
        // The tag is reduced to its local name within namespace -8 first, so any prefix bound to
        // that namespace matches Fallback.
        String name = localName(tagName, handler.findNamespaceById(-8));

        if (name.compareTo("Fallback") == 0)
            startChild(new FallbackHandler(lref.get(), ctx.get()), handler, tagName, atts);
        else
            handler.redirectToSkip();
    }
}
