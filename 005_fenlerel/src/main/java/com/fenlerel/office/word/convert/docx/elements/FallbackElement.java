/*
 * Handles a Fallback element by checking each child's local name. A pict child is parsed by a new
 * PictHandler bound to the same run listener and DocxContext. Any other child is skipped along
 * with its whole subtree. Both references are weak, so the listener and context must stay
 * reachable for the whole parse.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FallbackElement extends MappedElementHandler {
    protected WeakReference<DocxContext> contextRef;
    protected WeakReference<RunListener> handlerRef;

    public FallbackElement(RunListener handler, DocxContext context) {
        super(-8, "Fallback");

        assert null != context;
        this.contextRef = new WeakReference<DocxContext>(context);

        assert null != handler;
        this.handlerRef = new WeakReference<RunListener>(handler);
    }

    public void handleChild(BaseOoxmlHandler context,
                                   String namespace,
                                   Attributes attributes) {
        String r_ns = getLocalName(namespace, context.getNamespace(-1));

        // A fresh PictHandler is built for each pict child, so no picture state carries over from
        // one child to the next.
        if (r_ns.compareTo("pict") == 0) {
            startChild(new PictHandler(handlerRef.get(),
                                                contextRef.get()),
                               context,
                               namespace,
                               attributes);
        } else {
            context.skipElement();
        }
    }
}
