/*
 * Reports each del element to its listener by calling onDelete once at the element's start; no
 * attributes are read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class DeleteHandler extends ElementHandler {
    /**
     * Weak reference: the listener must stay strongly reachable elsewhere while parsing.
     */
    protected WeakReference<DeleteListener> listener;

    interface DeleteListener {
        void onDelete();
    }

    public DeleteHandler(DeleteListener rl) {
        super("del");
        assert rl != null;
        this.listener = new WeakReference<>(rl);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler ctx) {
        super.startElement(uri, attributes, ctx);
        this.listener.get().onDelete();
    }
}
