/*
 * Fills the presentation root element for the exporter. It registers the theme relationship, then
 * writes master ids, the notes master id, slide ids, and the slide and notes sizes in EMUs.
 * Relationship ids come from the exporter's stream names. A master or notes-master entry appears
 * only if its relationship id is already known there, so those parts must be registered before
 * writeCommonData runs.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;
import com.fenlerel.office.powerpoint.save.pptx.rels.PptxStreamNames;

import java.io.IOException;

import org.apache.poi.hslf.c.d;

/**
 * Writes the presentation part: the masters, the notes master and the slides by their
 * relationship ids, and the slide and notes sizes.
 */
public class PresentationWriter extends SlideWriterBase {
    /**
     * EMUs per master unit (576 per inch).
     */
    private static final float EMU_PER_MASTER_UNIT = 914400.0f / 576.0f;
    /**
     * EMUs per point.
     */
    private static final int EMU_PER_POINT = 12700;

    private d slideShow;

    public PresentationWriter(PptxExporter exporter, d slideShow) {
        super("presentation".getBytes(), exporter);
        this.slideShow = slideShow;
    }

    /**
     * The id attribute is left out when id is null, as for the notes master; relId must not be
     * null, since it is always written as r:id.
     */
    private void writeIdElement(XmlWriter xml, String tag, String id, String relId) throws IOException {
        xml.writeOpenTagName(tag.getBytes());
        if (id != null) {
            xml.writeStringAttr("id".getBytes(), id);
        }
        xml.writeAttribute("r".getBytes(), "id".getBytes(), relId.getBytes());
        xml.writeEmptyTagEnd();
    }

    @Override
    public void writeCommonData(XmlWriter xml) throws IOException {
        PptxStreamNames names = presentation.getStreamNames();
        // the presentation's theme: the first master's, which every export writes
        names.getDocumentRels().addRelationship(names.getThemeName(1), "officeDocument/2006/relationships/theme");

        xml.writeStartTag("sldMasterIdLst".getBytes());
        // A null master array counts as no masters; master indices start at 1.
        int masters = slideShow.getSlideMasters() == null ? 0 : slideShow.getSlideMasters().length;
        for (int i = 1; i <= masters; i++) {
            String relId = names.getSlideMasterRelId(i);
            if (relId != null) {
                // Each written master takes the next value from the exporter's shared id counter;
                // a master with no relationship id takes none.
                writeIdElement(xml, "sldMasterId", Long.toString(presentation.nextId()), relId);
            }
        }
        xml.writeClosingTag("sldMasterIdLst".getBytes());

        String notesMasterRelId = names.getDocumentRels().getRelationshipId(names.getNotesMasterName());
        if (notesMasterRelId != null) {
            xml.writeStartTag("notesMasterIdLst".getBytes());
            writeIdElement(xml, "notesMasterId", null, notesMasterRelId);
            xml.writeClosingTag("notesMasterIdLst".getBytes());
        }

        // With no slides, the whole sldIdLst element is omitted.
        int slides = slideShow.SF() == null ? 0 : slideShow.SF().length;
        if (slides > 0) {
            xml.writeStartTag("sldIdLst".getBytes());
            // The first slide gets id 256, the third 258.
            for (int i = 1; i <= slides; i++) {
                // slide ids start at 256
                writeIdElement(xml, "sldId", Integer.toString(255 + i), names.getSlideRelId(i));
            }
            xml.writeClosingTag("sldIdLst".getBytes());
        }

        xml.writeOpenTagName("sldSz".getBytes());
        // At 576 units per inch, each unit is 1587.5 EMUs, so 5760 units become 9144000 EMUs (10
        // inches); the cast drops any fraction.
        xml.writeIntAttr("cx".getBytes(), (int) (slideShow.aRq() * EMU_PER_MASTER_UNIT));
        xml.writeIntAttr("cy".getBytes(), (int) (slideShow.aRr() * EMU_PER_MASTER_UNIT));
        xml.writeEmptyTagEnd();

        xml.writeOpenTagName("notesSz".getBytes());
        // Points become EMUs at 12700 each, so 540 points give 6858000.
        xml.writeIntAttr("cx".getBytes(), slideShow.aRs().x * EMU_PER_POINT);
        xml.writeIntAttr("cy".getBytes(), slideShow.aRs().y * EMU_PER_POINT);
        xml.writeEmptyTagEnd();
    }
}
