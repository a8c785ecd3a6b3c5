/*
 * Writes a command behavior's "type" and "cmd" attributes, each only when its flag in the behavior
 * atom is set; there is no keyframe content.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.TimeCommandBehaviorAtom;
import org.apache.poi.hslf.record.TimeCommandBehaviorContainer;
import org.apache.poi.hslf.record.cy;

import com.fenlerel.office.OOXML.writers.XmlWriter;

public class CmdBehaviorWriter extends BehaviorWriter<TimeCommandBehaviorContainer> {

	/**
	 * Indexed by the atom's duration value: 0 gives "evt", 1 "call" and 2 "verb". Any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] TYPES = {"evt", "call", "verb"};
	
	public CmdBehaviorWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}
	
	@Override
    protected void writeAttributes(XmlWriter writer) throws IOException {		
		if (((TimeCommandBehaviorAtom) container.getBehaviorAtom()).getDurationFlag()) {
			writer.writeStringAttr("type".getBytes(), TYPES[((TimeCommandBehaviorAtom) container.getBehaviorAtom()).getDuration()]);
		}
		if (((TimeCommandBehaviorAtom) container.getBehaviorAtom()).getBehaviorFlag()) {
			// The command variant's value is cast to String, so a non-string value throws
			// ClassCastException.
			writer.writeStringAttr("cmd".getBytes(), (String)container.getCommand().getValue());
		}
	}

	@Override
	protected void writeKeyFrames(XmlWriter writer) {
	}

}
