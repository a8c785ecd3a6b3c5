/*
 * Emits a slide background as a bg element wrapping a bgPr element, whose content the exporter
 * writes for the given slide.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.b.c;

public class BackgroundWriter extends XmlElementWriter {

	private PptxExporter presentation;
	private c slide;

	private static final byte[] ELEM_BG = "bg".getBytes();
	private static final byte[] ELEM_BGPR = "bgPr".getBytes();

	public BackgroundWriter() {
		super(ELEM_BG);
	}

	/**
	 * The exporter and slide are held in fields only while the element is written; writeChildren
	 * reads them, so calling it outside this method finds them null.
	 */
	public void writeBackground(XmlWriter writer,PptxExporter presentation, c slide) throws OOXMLCanceledException, IOException {
		this.presentation = presentation;
		this.slide = slide;
		writeElement(writer);
		// The fields are cleared afterwards, but an exception from writeElement leaves them set.
		this.slide = null;
		this.presentation = null;
	}

    @Override
    public void writeChildren(XmlWriter writer) throws IOException {
    	writer.writeStartTag(ELEM_BGPR);
    	presentation.writeBackgroundProperties(writer,slide);
    	writer.writeClosingTag(ELEM_BGPR);
	}

}
