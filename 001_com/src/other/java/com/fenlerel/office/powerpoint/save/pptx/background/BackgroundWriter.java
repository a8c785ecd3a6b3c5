/*
 * Writes a slide background as a bg element whose body is a bgPr element, filled in by the export
 * context's writeBackgroundProperties.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExportContext;

import org.apache.poi.hslf.model.c;

public class BackgroundWriter extends ElementWriter 
{
	private PptxExportContext slideWriter;
	private c background;
	
	public BackgroundWriter() {
		super( "bg".getBytes() );
	}
	
	public void writeBackground( XmlWriter xmlWriter, 
								 PptxExportContext slidewriter,
								 c bg ) {
		// The fields hold the arguments only while writeElement runs, because writeBody reads
		// them; they are cleared afterwards.
		slideWriter = slidewriter;
		background = bg;
		writeElement( xmlWriter );
		background = null;
		slideWriter = null;
	}
	
	/**
	 * Depends on the fields set by writeBackground; called at any other time, they are null.
	 */
	public void writeBody( XmlWriter xmlWriter ) 
	{
		byte[] bgPr = "bgPr".getBytes();
		xmlWriter.startElement( bgPr );
		slideWriter.writeBackgroundProperties( xmlWriter, background );
		xmlWriter.endElement( bgPr );		
	}
}
