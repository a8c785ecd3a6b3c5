/*
 * Reads the spcPct or spcPts child of a space-before element and reports it through setSpcBefPct.
 * A point value is negated and divided by 100 after UnitConverter.fromPoints.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueElementHandler;
import com.fenlerel.office.powerpoint.units.UnitConverter;

import org.xml.sax.Attributes;

public class SpaceBeforeHandler extends ValueElementHandler {

	LineSpacingHandler.SpacingListener listener;

	public SpaceBeforeHandler(LineSpacingHandler.SpacingListener listener) {
		super(-1000, "spcBef");
		this.listener = listener;
	}

	public void startChildElement(BaseOoxmlHandler ctx, String tag, Attributes attributes) {
		
		String val;
		tag = getLocalName(tag, ctx);
		if (tag.equals("spcPct")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				// Thousandths are divided down, so val 25000 reports 25.
				listener.setSpcBefPct(Integer.parseInt(val) / 1000);
			}
		}
		else if (tag.equals("spcPts")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				listener.setSpcBefPct(-UnitConverter.fromPoints(Integer.parseInt(val)) / 100);
			}
		}
		// Reached for both recognised and unrecognised children.
		ctx.ignoreElement();
	}
}
