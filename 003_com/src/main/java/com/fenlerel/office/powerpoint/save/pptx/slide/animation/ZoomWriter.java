/*
 * Writes a scale behavior. zoomContents is an optional attribute, and by, from and to are empty
 * child elements, each present only when its flag on the atom is set. Each scale pair goes through
 * writeScale.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.ScaleBehaviorAtom;
import org.apache.poi.hslf.record.ScaleBehaviorContainer;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;

public class ZoomWriter extends BehaviorWriter<ScaleBehaviorContainer> {

	public ZoomWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}

	/**
	 * Multiplies each factor by 1000 and formats it with at most three decimals and no trailing
	 * zeros, so 1.5 gives "1500". Locale.ROOT keeps a '.' separator in any default locale.
	 */
	private void writeScale(XmlWriter writer, Pair2<Float, Float> zoom) throws IOException {
        writer.writeStringAttr("x".getBytes(), new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(zoom.first * 1000.0f));
        writer.writeStringAttr("y".getBytes(), new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(zoom.second * 1000.0f));
	}
	
	@Override
	protected void writeAttributes(XmlWriter writer) throws IOException {
		
		ScaleBehaviorAtom atom = (ScaleBehaviorAtom) container.getBehaviorAtom();
		// zoomContents is written only when the origin flag is set, and its value is whether the
		// origin is absolute.
		if (atom.isOriginSet()) {            	
			writer.writeBoolAttr("zoomContents".getBytes(), atom.isOriginAbsolute());
	    }
	}

	@Override
	protected void writeKeyFrames(XmlWriter writer) throws IOException {

			ScaleBehaviorAtom atom = (ScaleBehaviorAtom) container.getBehaviorAtom();
			
			// by, from and to are checked independently and written in that order, each with its
			// own x and y attributes.
			if (atom.isBySet()) {
				writer.writeOpenTagName(TimingTags.BY_ANIM_ATTR);
		        
				writeScale(writer, atom.getByScale());
				
				 writer.writeEmptyTagEnd();
			}
			 
		    if (atom.isFromSet()) {
		    	writer.writeOpenTagName(TimingTags.FROM_ANIM_ATTR);
		        
				writeScale(writer, atom.getFromScale());
				
				 writer.writeEmptyTagEnd();
		    }
		    
		    if (atom.isToSet()) {
		    	writer.writeOpenTagName(TimingTags.TO_ANIM_ATTR);
			        
				writeScale(writer, atom.getToScale());
				
				 writer.writeEmptyTagEnd();
			}							
	}
}
