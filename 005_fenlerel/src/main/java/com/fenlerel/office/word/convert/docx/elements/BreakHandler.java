/*
 * Turns each br element into one break callback on the run listener, chosen by its type attribute.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BreakHandler extends ElementHandler {
    protected WeakReference<RunListener> listener;

    public BreakHandler(RunListener rl) {
        super("br");
        assert rl != null;
        this.listener = new WeakReference<>(rl);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler ctx) {
        super.startElement(uri, attributes, ctx);
        String type = getAttribute(attributes, "type", ctx);
        // A missing type means a line break. Type page gives onPageBreak and column gives
        // onColumnBreak, and any other value makes no callback at all.
        if (type != null) {
            if (type.compareTo("textWrapping") == 0) {
                this.listener.get().onLineBreak();
            } else if (type.compareTo("page") == 0) {
                this.listener.get().onPageBreak();
            } else if (type.compareTo("column") == 0) {
                this.listener.get().onColumnBreak();
            }
        } else {
            this.listener.get().onLineBreak();
        }
    }
}
