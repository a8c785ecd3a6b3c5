package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.b.p;

/**
 * Writes a sldLayout part: its type (when known) and name, then the common slide data.
 */
public class LayoutWriter extends CommonSlideWriter {
    private String type;
    private String name;

    public LayoutWriter(PptxExporter exporter, p layout, String type, String name) {
        super("sldLayout".getBytes(), exporter, layout);
        this.type = type;
        this.name = name;
    }

    @Override
    public void writeHeader(XmlWriter xml) throws IOException {
        super.writeHeader(xml);
        if (type != null) {
            xml.writeStringAttr("type".getBytes(), type);
        }
        xml.writeFlagAttr("preserve".getBytes(), true);
    }

    @Override
    protected void writeBackground(XmlWriter xml) throws IOException {
        // the cSld start tag is still open: its name attribute
        if (name != null) {
            xml.writeStringAttr("name".getBytes(), name);
        }
    }
}
