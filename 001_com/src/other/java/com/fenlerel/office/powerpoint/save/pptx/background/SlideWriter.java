/*
 * Writes a normal slide part under the root sld. It adds showMasterSp="false" when bnl() is false,
 * and it follows the common content with the transition element and then the timing element.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExportContext;

import org.apache.poi.hslf.model.aj;

public class SlideWriter extends CommonSlideWriter
{
	public SlideWriter(PptxExportContext context, aj slide)
	{
		super("sld".getBytes(), context, slide);
	}
	
	@Override
	public void writeBody(XmlWriter xmlw)
	{
		super.writeBody(xmlw);
		if (!slide.bnl())
		{
			xmlw.booleanAttribute("showMasterSp".getBytes(),
				false);
		}
	}
	
	@Override
	public void writeContent(XmlWriter xmlw)
	{
		super.writeContent(xmlw);
		writeTransition(xmlw);
		writeTiming(xmlw);
	}
}
