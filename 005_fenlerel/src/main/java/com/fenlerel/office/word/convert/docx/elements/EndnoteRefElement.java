/*
 * When an endnoteRef element starts, tells the RunListener that a field begins, without reading
 * attributes. The listener is held weakly, so its owner must keep it reachable while parsing.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class EndnoteRefElement extends ElementHandler {
    protected WeakReference<RunListener> handlerRef;

    public EndnoteRefElement(RunListener handler) {
        super("endnoteRef");

        assert null != handler;
        this.handlerRef = new WeakReference<RunListener>(handler);
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        handlerRef.get().onFieldBegin();
    }
}
