package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.util.ColorUtils;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Reads a sym element. Both font and char are required; if either is missing, nothing is passed to
 * the run.
 */
public class SymbolParser extends ElementHandler {
    protected WeakReference<RunListener> runBuilder;

    /**
     * This class parses the sym element.  The argument should be the listener
     * for the parent run element.
     *
     * @param _runBuilder
     */
    public SymbolParser(RunListener _runBuilder) {
        super("sym");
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
        String fontName = getAttribute(atts, "font", context);
        String value = getAttribute(atts, "char", context);

        if ((fontName != null) && (value != null)) {
            // char is parsed as a hexadecimal number and passed to the run with the font name as
            // its key.
            int ivalue = ColorUtils.parseHex(value);
            runBuilder.get().setIntProperty(
                    fontName, ivalue);
        }
    }
}
