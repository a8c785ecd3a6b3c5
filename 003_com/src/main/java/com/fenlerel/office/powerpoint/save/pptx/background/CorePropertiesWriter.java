/*
 * Produces an empty cp:coreProperties root element that declares the cp, dc and dcterms
 * namespaces.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.util.LinkedList;

/**
 * Writes the core properties part (docProps/core.xml); the binary document keeps no summary
 * that the export carries over, so the element is empty.
 */
public class CorePropertiesWriter extends NamespacedElementWriter {
    protected PptxExporter presentation;

    public CorePropertiesWriter(PptxExporter exporter) {
        super("coreProperties".getBytes());
        this.presentation = exporter;
        // The list is built fresh here, and the element's own cp namespace is added first, before
        // dc and dcterms.
        namespaces = new LinkedList<XMLNamespace>();
        namespace = new XMLNamespace("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
        // The dc and dcterms prefixes are declared even though no child uses them while the
        // element stays empty.
        namespaces.add(namespace);
        namespaces.add(new XMLNamespace("dc", "http://purl.org/dc/elements/1.1/"));
        namespaces.add(new XMLNamespace("dcterms", "http://purl.org/dc/terms/"));
    }

    /**
     * writeChildren writes nothing and hasChildren returns false, so any property written here
     * would also need hasChildren changed to match.
     */
    @Override
    public void writeChildren(XmlWriter writer) {
    }

    @Override
    public boolean hasChildren() {
        return false;
    }
}
