package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import org.apache.poi.hslf.b.r;

/**
 * Writes a notes part: the common slide data of the notes page of a slide.
 */
public class NotesSlideWriter extends CommonSlideWriter {
    public NotesSlideWriter(PptxExporter exporter, r notes) {
        super("notes".getBytes(), exporter, notes);
    }
}
