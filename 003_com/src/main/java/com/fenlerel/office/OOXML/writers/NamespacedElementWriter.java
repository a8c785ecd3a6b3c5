/*
 * Writes a root element: it emits the XML prolog, makes the namespace chosen by the subclass
 * current on the writer, and then lets XmlElementWriter write the tags.
 */
package com.fenlerel.office.OOXML.writers;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;

import java.io.IOException;

public abstract class NamespacedElementWriter extends XmlElementWriter {
    protected XMLNamespace namespace;

    public NamespacedElementWriter(byte[] _tagName) {
        super(_tagName);
    }

    @Override
    public void writeElement(XmlWriter writer) throws OOXMLCanceledException, IOException {
        writer.write(OoxmlAttributes.XML_PROLOG);
        writer.write(OoxmlAttributes.XML_PROLOG_END);
        // The tag prefix comes from the writer's current namespace, so it must be set before the
        // start tag. The previous namespace that setNamespace returns is dropped.
        writer.setNamespace(getNamespace());
        super.writeElement(writer);
    }

    public XMLNamespace getNamespace() {
        return namespace;
    }

}
