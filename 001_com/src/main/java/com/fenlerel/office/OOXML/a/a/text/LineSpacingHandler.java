/*
 * Reads the spcPct or spcPts child of a line spacing element and reports the value through
 * setLnSpcPct. The SpacingListener interface also carries the before and after setters used by the
 * two sibling spacing handlers.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueElementHandler;
import com.fenlerel.office.powerpoint.units.UnitConverter;

import org.xml.sax.Attributes;

public class LineSpacingHandler extends ValueElementHandler {

	SpacingListener listener;

	public LineSpacingHandler(SpacingListener listener) {
		super(-1000, "lnSpc");
		this.listener = listener;
	}

	public void startChildElement(BaseOoxmlHandler ctx, String tag, Attributes attributes) {
		
		String val;
		tag = getLocalName(tag, ctx);
		if (tag.equals("spcPct")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				// Percent values come in thousandths, so val 150000 reports 150.
				listener.setLnSpcPct(Integer.parseInt(val) / 1000);
			}
		}
		else if (tag.equals("spcPts")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				// point values are passed as negative numbers
				listener.setLnSpcPct(-UnitConverter.fromPoints(Integer.parseInt(val)) / 100);
			}
		}
		// Called for every child, whether recognised or not.
		ctx.ignoreElement();
	}

	public interface SpacingListener {

		void setLnSpcPct(int pct);

		void setSpcBefPct(int pct);

		void setSpcAftPct(int pct);
	}
}
