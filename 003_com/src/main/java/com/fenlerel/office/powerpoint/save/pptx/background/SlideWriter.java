/*
 * Writes a normal slide as an sld root. The inherited header gains showMasterSp set to false when
 * aIW() returns false. The common slide data is followed by the transition and then the timing,
 * and both are written after cSld has been closed.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.b.ai;

public class SlideWriter extends CommonSlideWriter {
    public SlideWriter(PptxExporter exporter, ai slide) {
        super("sld".getBytes(), exporter, slide);
    }
    
    @Override
    public void writeHeader(XmlWriter xml) throws IOException {
        super.writeHeader(xml);
        if (!slide.aIW()) {
            xml.writeFlagAttr("showMasterSp".getBytes(), 
                false);
        }
    }

    @Override
    public void writeCommonData(XmlWriter xml)
            throws OOXMLCanceledException, IOException {
        super.writeCommonData(xml);
        writeTransition(xml);
        writeTiming(xml);
    }    
}
