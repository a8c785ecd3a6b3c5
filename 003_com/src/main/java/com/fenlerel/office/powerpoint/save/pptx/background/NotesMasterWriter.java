/*
 * Writes the notes master by reusing the common slide writing and then adding a clrMap through
 * MasterWriter's static writeColorMap.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.b.r;

/**
 * Writes the notesMaster part: the common slide data and the color map.
 */
public class NotesMasterWriter extends CommonSlideWriter {
    public NotesMasterWriter(PptxExporter exporter, r notesMaster) {
        super("notesMaster".getBytes(), exporter, notesMaster);
    }

    @Override
    public void writeCommonData(XmlWriter xml) throws OOXMLCanceledException, IOException {
        super.writeCommonData(xml);
        // Only the color map follows the common data; no layout list or text styles are written
        // here.
        MasterWriter.writeColorMap(xml, "clrMap".getBytes());
    }
}
