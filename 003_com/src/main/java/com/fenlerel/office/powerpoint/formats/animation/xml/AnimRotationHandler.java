/*
 * Handles animRot by converting its by, from and to angle attributes to degrees and writing them
 * into the behavior atom, cast to cz. An absent attribute leaves its slot untouched. The element
 * takes no children beyond cBhvr.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.cz;
import org.xml.sax.Attributes;

/*
 * <animRot>
 */
public class AnimRotationHandler extends AnimBaseHandler {
	public AnimRotationHandler(TimingParser animHost) {
		super("animRot", animHost);
		
		addChildren();
	}
	
	// angles are given in 60000ths of a degree
	private float parseAngle(String angleStr) {
		// For example, "5400000" gives 90.0 and "-2700000" gives -45.0. Long.parseLong throws
		// NumberFormatException on a fractional or non-numeric string.
		return Long.parseLong(angleStr) / 60000f;
	}
	
	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		super.open(uri, atts, parser);
		
		// The by, from and to values go to bh, bi and bj respectively.
		cz behavior = (cz)this.animHost.getCurrentBehavior().getBehaviorAtom();
		
		String s = atts.getValue("by");
		if(s != null) {
			behavior.bh(parseAngle(s));
		}
		
		s = atts.getValue("from");
		if(s != null) {
			behavior.bi(parseAngle(s));
		}
		
		s = atts.getValue("to");
		if(s != null) {
			behavior.bj(parseAngle(s));
		}
	}
}
