/*
 * Writes a transition behavior. writeAttributes always emits a transition attribute and adds
 * filter when its flag is set. writeKeyFrames emits a progress element holding a float value when
 * the progress flag is set.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;
import java.util.Locale;

import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.cy;

import com.fenlerel.office.OOXML.writers.XmlWriter;

public class TransitionWriter extends BehaviorWriter<ct> {

	public TransitionWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}
	
	@Override
    protected void writeAttributes(XmlWriter writer) throws IOException {
		// When this flag is clear, "none" is written regardless of the direction value.
		if (((cs) container.getBehaviorAtom()).aOO()) {
    		// 1 - out
    		// otherwise - in
    		if (((cs) container.getBehaviorAtom()).aOL() == 1) {
    			writer.writeStringAttr("transition".getBytes(), "out");
    		} else {
    			writer.writeStringAttr("transition".getBytes(), "in");
    		}
    	} else {
    		writer.writeStringAttr("transition".getBytes(), "none");
    	}
		
		if (((cs) container.getBehaviorAtom()).aOM()) {
			// The filter variant's value is cast to String and written unchanged.
			String filter = (String)container.aOQ().getValue();
			writer.writeStringAttr("filter".getBytes(), filter);
		}				
	}
	
	@Override
	protected void writeKeyFrames(XmlWriter writer) throws IOException {

		if (((cs) container.getBehaviorAtom()).aON()) {
			writer.writeStartTag(TimingTags.PROGRESS_ATTR);
			
			// Three decimals with Locale.ROOT keep a '.' separator whatever the default locale, so
			// 0.5 gives "0.500". A non-Float value throws ClassCastException.
			String val = String.format(Locale.ROOT, "%.3f", (Float)container.aOR().getValue());

			// 2 - float value
			ValueWriter valueWriter = new ValueWriter(slideWriter, 2, val);
			valueWriter.write(writer);
			
			writer.writeClosingTag(TimingTags.PROGRESS_ATTR);
		}		
	}
}
