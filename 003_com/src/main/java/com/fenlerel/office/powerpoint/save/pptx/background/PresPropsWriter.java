package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

/**
 * Writes the presProps part, which keeps no properties of its own.
 */
public class PresPropsWriter extends SlideWriterBase {
    public PresPropsWriter(PptxExporter exporter) {
        super("presentationPr".getBytes(), exporter);
    }

    @Override
    public void writeCommonData(XmlWriter xml) {
    }

    @Override
    public boolean hasChildren() {
        return false;
    }
}
