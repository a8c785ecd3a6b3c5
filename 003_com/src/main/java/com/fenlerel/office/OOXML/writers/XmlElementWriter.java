/*
 * Provides a template for writing one XML element. It writes the start tag with its prefix,
 * namespace declarations and attributes, then either the children and an end tag or a self-closing
 * end. Subclasses supply writeChildren and may override writeExtraAttributes and hasChildren.
 * Declaring namespaces pushes a scope on the XmlWriter that is popped after the element, so
 * lookups by name see those declarations only while this element is being written.
 */
package com.fenlerel.office.OOXML.writers;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.util.LinkedList;

public abstract class XmlElementWriter extends ElementWriter {
    protected LinkedList<XMLNamespace> namespaces;
    protected LinkedList<Pair2<String, String>> attributes;
    protected byte[] tagName;
    /**
     * When set, this prefix is written verbatim in place of the writer's current namespace prefix.
     */
    protected byte[] _nsShortcut;

    public XmlElementWriter(byte[] _tagName) {
        tagName = _tagName;
    }

    public XmlElementWriter(byte[] _tagName, byte[] nsShortcut) {
        tagName = _tagName;
        _nsShortcut = nsShortcut;
    }

    public void writeElement(XmlWriter writer) throws OOXMLCanceledException, IOException {
        writer.writeChar('<');
        if (_nsShortcut == null) {
            writer.writeNamespacePrefix();
        }
        else {
            writer.write(_nsShortcut);
            writer.write(OoxmlAttributes.COLON); //':'
        }
        writer.write(tagName);
        if (namespaces != null) {
            writer.writeNamespaceDecls(namespaces);
        }

        if (attributes != null) {
            writer.writeAttributes(attributes);
        }

        // Runs after the listed attributes, so subclasses can add computed attributes before the
        // tag is closed.
        writeExtraAttributes(writer);
        if (hasChildren()) {
            writer.writeChar('>');
            writeChildren(writer);
            writer.writeChar('<');
            writer.writeChar('/');
            // The end tag repeats the start tag's prefix choice, so the two tags match.
            if (_nsShortcut == null) {
                writer.writeNamespacePrefix();
            }
            else {
                writer.write(_nsShortcut);
                writer.write(OoxmlAttributes.COLON); //':'
            }
            writer.write(tagName);
            writer.writeChar('>');
        }
        else {
            // With no children the element is self-closing; for example tag x with prefix p gives
            // <p:x/>.
            writer.writeChar('/');
            writer.writeChar('>');
        }

        if (namespaces != null) {
            // The pop comes only after the children are written, so they can still resolve this
            // element's namespaces. It pairs with the push in writeNamespaceDecls.
            writer.popNamespaceMap();
        }
    }

    public void writeExtraAttributes(XmlWriter writer) throws IOException {
        return;
    }

    abstract public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException;

    public boolean hasChildren() {
        return true;
    }
}
