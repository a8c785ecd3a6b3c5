/*
 * Writes a motion behavior. writeAttributes emits the optional path, origin and pathEditMode
 * attributes from the behavior atom and the behavior's property list. writeKeyFrames then emits
 * by, from and to point elements, in that order, each only when its flag on the atom is set. When
 * no point flag is set, the keyframe part is empty.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.util.Locale;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.cx;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;

import com.fenlerel.office.OOXML.writers.XmlWriter;

public class MotionWriter extends BehaviorWriter<cx> {

	public MotionWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}

	/**
	 * Both coordinates are rounded to whole numbers, the integer percentages (thousandths of a
	 * percent) that the format and the reader take, e.g. (25000, -10000) gives x="25000"
	 * y="-10000".
	 */
	private void writePoint(XmlWriter writer, byte[] tag, Pair2<Float, Float> point) throws IOException {
	      	      
		writer.writeOpenTagName(tag);
		
		writer.writeStringAttr("x".getBytes(), String.format(Locale.ROOT, "%.0f", point.first));
		writer.writeStringAttr("y".getBytes(), String.format(Locale.ROOT, "%.0f", point.second));
			
	    writer.writeEmptyTagEnd();
	}
	
	@Override
    protected void writeAttributes(XmlWriter writer) throws IOException {
		
	    cw atom = (cw) container.getBehaviorAtom();
	    
		// The path string comes from the container's path variant and is written unchanged.
		if (atom.aPa()) {
			String pathData = (String)container.aPg().getValue();
			writer.writeStringAttr("path".getBytes(), pathData);
		}
		
		// The origin attribute is written only when this flag is set. Any origin value other than
		// 2, including 0 or 1, becomes "parent".
		if (atom.aPf()) {
			// 2 - layout origin
			if (atom.aPe() == 2) {
				writer.writeStringAttr("origin".getBytes(), "layout");
			} else {
				writer.writeStringAttr("origin".getBytes(), "parent");
			}
		}
		
		TimePropertyList properties = container.getTimeBehavior().getPropertyList();
		// A missing property list or a missing edit-relative property leaves pathEditMode out
		// entirely, rather than defaulting it.
		VariantAtom property = properties == null ? null : properties.a(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_MotionPathEditRelative);
		
		if (property != null) {
			
			// The property value is unboxed as a Boolean: true gives "relative" and false gives
			// "fixed". A value of another class throws ClassCastException.
			boolean isRelative = (Boolean)property.getValue();
			
			if (isRelative) {
				writer.writeStringAttr("pathEditMode".getBytes(), "relative");
			} else {
				writer.writeStringAttr("pathEditMode".getBytes(), "fixed");
			}
	    } 
	}

	@Override
	protected void writeKeyFrames(XmlWriter writer) throws IOException {
				
		cw atom = (cw) container.getBehaviorAtom();
		
	    // Each point is a separate empty element built by writePoint, so any combination of by,
	    // from and to can appear.
	    if (atom.isBySet()) {
	    	writePoint(writer, TimingTags.BY_ATTR, atom.aPb());
	    }
	    
	    if (atom.isFromSet()) {
	    	writePoint(writer, TimingTags.FROM_ATTR, atom.aPc());
	    }
	    
	    if (atom.isToSet()) {
	    	writePoint(writer, TimingTags.TO_ATTR, atom.aPd());
	    }		
	}
}
