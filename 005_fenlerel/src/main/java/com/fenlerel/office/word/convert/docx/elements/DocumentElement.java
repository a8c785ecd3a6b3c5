/*
 * Handles the root document element. Its child rules send background and body to their own
 * handlers. On start it records the namespace declarations and the main wordprocessing namespace
 * in the shared DocxContext, both at level 0, before any child element is parsed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class DocumentElement extends MappedElementHandler {
    protected WeakReference<DocxContext> contextRef;

    public DocumentElement(DocxContext context) {
        super("document");

        assert null != context;
        this.contextRef = new WeakReference<DocxContext>(context);

        childElements = new ElementRule[]{
            new ElementRule("background", new BackgroundHandler(context)),
            new ElementRule("body", new BodyHandler(context))
        };
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        //aliases
        LinkedList<XMLNamespace> aliases = new LinkedList<XMLNamespace>();
        LinkedList<XMLNamespace> ignorable = new LinkedList<XMLNamespace>();
        // Fills both lists from the root element's attributes. They are then stored in the context
        // as aliases and ignorable namespaces.
        BaseOoxmlHandler.collectNamespaces(attributes, aliases, ignorable);

        DocxContext ctx = contextRef.get();
        ctx.setNamespaceAliases(0, aliases);
        ctx.setIgnorableNamespaces(0, ignorable);

        //wordprocessingml prefix
        String prefix = context.getNamespace(-1).getPrefix();
        XMLNamespace wordNS;
        // The prefix ends in a separator, as the prefix + name attribute lookups elsewhere show,
        // so dropping the last character turns "w:" into "w". With no prefix, the namespace is
        // registered with a null prefix, as the default one.
        if (prefix != null && prefix.length() > 0) {
            wordNS = new XMLNamespace(prefix.substring(0, prefix.length() - 1).getBytes(),
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main".getBytes());
        } else {
            wordNS = new XMLNamespace(null, "http://schemas.openxmlformats.org/wordprocessingml/2006/main".getBytes());
        }
        ctx.setMainNamespace(0, wordNS);
    }
}
