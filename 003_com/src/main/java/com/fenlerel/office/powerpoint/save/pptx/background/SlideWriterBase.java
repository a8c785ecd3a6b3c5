package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;
import java.util.LinkedList;

/**
 * The root element of a presentation part (slide, layout, master, notes, presentation): it
 * declares the presentationml, drawingml and relationship namespaces, writes the header
 * attributes and then the part's content.
 */
public abstract class SlideWriterBase extends NamespacedElementWriter {
    public static final String PRESENTATIONML_NS = "http://schemas.openxmlformats.org/presentationml/2006/main";
    public static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    protected PptxExporter presentation;

    public SlideWriterBase(byte[] tagName, PptxExporter exporter) {
        super(tagName);
        this.presentation = exporter;
        namespaces = new LinkedList<XMLNamespace>();
        namespace = new XMLNamespace("p", PRESENTATIONML_NS);
        namespaces.add(new XMLNamespace("a", DRAWINGML_NS));
        namespaces.add(new XMLNamespace("r", RELATIONSHIPS_NS));
        namespaces.add(namespace);
    }

    /**
     * Attributes of the root element; the start tag is still open.
     */
    public void writeHeader(XmlWriter xml) throws IOException {
    }

    public abstract void writeCommonData(XmlWriter xml) throws OOXMLCanceledException, IOException;

    @Override
    public void writeExtraAttributes(XmlWriter writer) throws IOException {
        writeHeader(writer);
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException {
        writeCommonData(writer);
    }
}
