/*
 * Passes the id of each commentReference element to the run listener as a comment reference.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class CommentReferenceHandler extends ElementHandler {
    protected WeakReference<RunListener> listener;

    public CommentReferenceHandler(RunListener rl) {
        super("commentReference");
        assert rl != null;
        this.listener = new WeakReference<>(rl);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        String id = getAttribute(attributes, "id", ctx);
        // Unlike the comment range handlers, a missing id is skipped silently rather than
        // throwing.
        if (id != null) {
            this.listener.get().addCommentReference(id);
        }
    }
}
