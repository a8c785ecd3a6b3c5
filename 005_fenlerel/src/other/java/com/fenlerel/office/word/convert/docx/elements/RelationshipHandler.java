/*
 * Reports each element it is registered for as a relationship. It reads the type attribute,
 * qualified by the prefix of namespace -1, and the id attribute, qualified by the prefix of
 * namespace -200, and passes them to the listener as a pair.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class RelationshipHandler extends ElementHandler {
    protected WeakReference<RelationshipListener> listener;

    public interface RelationshipListener {
        void addRelationship(String type, String id);
    }

    public RelationshipHandler(String uri, RelationshipListener listener) {
        super(uri);
        assert listener != null;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        RelationshipListener l = this.listener.get();
        String type = attributes.getValue(ctx.getNamespace(-1).getPrefix() + "type");
        String id = attributes.getValue(ctx.getNamespace(-200).getPrefix() + "id");
        // The listener is called only when both attributes are present; otherwise the assertion
        // fails when assertions are on, and when they are off the element is ignored.
        if (type != null && id != null) {
            l.addRelationship(type, id);
        } else {
            assert false;
        }
    }
}
