/*
 * Writes a rotation behavior whose by, from and to angles are all attributes, each only when its
 * flag on the atom is set, so writeKeyFrames has nothing to emit.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.cz;
import org.apache.poi.hslf.record.RotationBehaviorContainer;

import com.fenlerel.office.OOXML.writers.XmlWriter;

public class RotationWriter extends BehaviorWriter<RotationBehaviorContainer> {

	public RotationWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}
	
	// angle in 60000ths of a degree
	private String toAngleString(float angle) {
		// The int cast truncates toward zero, so 90.5 degrees gives "5430000" and 0.00001 degrees
		// gives "0".
		return Integer.toString((int)(angle * 60000));
	}

	@Override
    protected void writeAttributes(XmlWriter writer) throws IOException {
                
    	cz atom = (cz) container.getBehaviorAtom();
    	    	
    	// The three checks are independent, so any subset of by, from and to may be written, in
    	// that order.
    	if (atom.isBySet()) {
    		writer.writeStringAttr("by".getBytes(), toAngleString(atom.aPC()));    		    
        } 
        
    	if (atom.isFromSet()) {
    		writer.writeStringAttr("from".getBytes(), toAngleString(atom.aPD()));
    	}
        
    	if (atom.isToSet()) {            	
			writer.writeStringAttr("to".getBytes(), toAngleString(atom.aPE()));
		}
	}

	@Override
	protected void writeKeyFrames(XmlWriter writer) {
		
	}
}
