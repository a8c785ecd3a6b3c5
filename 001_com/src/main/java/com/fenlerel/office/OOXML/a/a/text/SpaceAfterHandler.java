/*
 * Reads the spcPct or spcPts child of a space-after element and reports it through setSpcAftPct.
 * Point values are sent as negative numbers, in the same way as line spacing.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueElementHandler;
import com.fenlerel.office.powerpoint.units.UnitConverter;

import org.xml.sax.Attributes;

public class SpaceAfterHandler extends ValueElementHandler {

	LineSpacingHandler.SpacingListener listener;

	public SpaceAfterHandler(LineSpacingHandler.SpacingListener listener) {
		super(-1000, "spcAft");
		this.listener = listener;
	}

	public void startChildElement(BaseOoxmlHandler ctx, String tag, Attributes attributes) {
		
		String val;
		tag = getLocalName(tag, ctx);
		if (tag.equals("spcPct")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				// Percent arrives in thousandths, so val 50000 reports 50.
				listener.setSpcAftPct(Integer.parseInt(val) / 1000);
			}
		}
		else if (tag.equals("spcPts")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				listener.setSpcAftPct(-UnitConverter.fromPoints(Integer.parseInt(val)) / 100);
			}
		}
		// Every child, matched or not, ends in ctx.ignoreElement.
		ctx.ignoreElement();
	}
}
