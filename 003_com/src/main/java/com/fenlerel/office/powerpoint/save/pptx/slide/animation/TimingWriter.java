/*
 * Writes a common behavior element around a behavior time node. The cBhvr start tag gets an
 * override attribute from the behavior's property list. Inside, the cTn element comes first
 * through TimeNodeWriter, then the target through the shared writeTarget, then an attribute name
 * list. The name list is written only when the behavior's variant list exists and is non-empty.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.VariantList;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;

public class TimingWriter extends ElementWriter {
	
	private CommonSlideWriter slideWriter;
	private cy timeNode;
	
	public TimingWriter(CommonSlideWriter slideWriter, cy timeNode) {
		this.slideWriter = slideWriter;
		this.timeNode = timeNode;
	}
	
	/**
	 * Each variant's value is cast to String and written as the text of one attrName. A list with
	 * zero variants still writes an empty attrNameLst, which writeTiming avoids by checking the
	 * count first.
	 */
	public static void writeStringList(VariantList tgtElements, XmlWriter writer) throws IOException {
		
		writer.writeStartTag(TimingTags.ATTR_NAME_LST_TAG);
		
		for (int i = 0; i < tgtElements.getVariantCount(); i++) {
			writer.writeStartTag(TimingTags.ATTR_NAME_TAG);			
			writer.writeText((String)tgtElements.getVariant(i).getValue());
			writer.writeClosingTag(TimingTags.ATTR_NAME_TAG);
		}
		
		writer.writeClosingTag(TimingTags.ATTR_NAME_LST_TAG);
	}
	
    /**
     * Without a property list, no override attribute is written. An override value of 1 gives
     * "childStyle", while a missing property or any other value gives "normal".
     */
    private void writeOverride(XmlWriter w) throws IOException {
    	
    	TimePropertyList pl = timeNode.aPu().getTimeBehavior().getPropertyList();

    	if (pl != null) {
    		
    		VariantAtom property = pl.a(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_Override);
    		
	    	if (property != null && ((Integer)property.getValue()).intValue() == 1) {
	    		w.writeStringAttr("override".getBytes(), "childStyle");
	    	} else {
	    		w.writeStringAttr("override".getBytes(), "normal");
	    	}
    	} 
    }
	
	public void writeTiming(XmlWriter writer) throws IOException {
		
		writer.writeOpenTagName(TimingTags.CBHVR_TAG);
		// Must run between opening the tag name and writeTagEnd, because override is an attribute
		// of cBhvr.
		writeOverride(writer);
		writer.writeTagEnd();
		
		new TimeNodeWriter(slideWriter, timeNode).writeTimeNode(writer);
		
		// The target is written after cTn, and the attribute names after the target.
		TimeClientVisualElement timeElement = timeNode.aPu().getTimeBehavior().getClientVisualElement();
		TimeNodeWriter.writeTarget(slideWriter, timeElement, writer);
		
		VariantList tgtElements = timeNode.aPu().getTimeBehavior().getVariantList();
		
		if (tgtElements != null && tgtElements.getVariantCount() > 0) {
			writeStringList(timeNode.aPu().getTimeBehavior().getVariantList(), writer);
		}
		
		writer.writeClosingTag(TimingTags.CBHVR_TAG);		
	}
}
