/*
 * Calls onAnnotationRef on the run listener once for each annotationRef element, after the base
 * class has processed the start tag; the element's attributes are not read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.LeafElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AnnotationRefHandler extends LeafElementHandler {
    protected WeakReference<RunListener> listener;

    public AnnotationRefHandler(RunListener rl) {
        super("annotationRef");
        assert rl != null;
        this.listener = new WeakReference<>(rl);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        this.listener.get().onAnnotationRef();
    }
}
