package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Handles tab inside a run. Each tab element is reported to the parent run as one tab character,
 * and no attributes are read.
 */
public class TabParser extends ElementHandler {

    protected WeakReference<RunListener> runBuilder;

    /**
     * This class parses the tab element.  The argument should be the listener
     * for the parent run element.
     *
     * @param _runBuilder
     */
    public TabParser(RunListener _runBuilder) {
        super("tab");
        assert (_runBuilder != null);
        runBuilder = new WeakReference<RunListener>(_runBuilder);
    }

    /**
     * Parse the attributes on this element
     *
     * @param uri
     *            URI of the element
     * @param context
     *            Parser context
     * @param atts
     *            Attributes of the element
     */
    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);

        runBuilder.get().onTabChar();
    }

}
