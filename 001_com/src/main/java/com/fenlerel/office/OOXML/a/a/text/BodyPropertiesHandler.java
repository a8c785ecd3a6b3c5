/*
 * Reads text body settings from a bodyPr element into the ListState. These are the wrap mode, a
 * vertical anchor code, and, from a normAutofit child, the font scale and line spacing reduction
 * as whole numbers.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.util.ValueParser;

import org.xml.sax.Attributes;

public class BodyPropertiesHandler extends MappedElementHandler {

	ListState host;

	public BodyPropertiesHandler(ListState host) {
		super(null);
		this.host = host;
		this.children = new ElementRule[0];
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		// wrap enables the host only when it equals square. Any other present value disables it,
		// and an absent attribute leaves it unchanged.
		String val = getAttribute(attributes, "wrap", ctx);
		if (val != null) {
			this.host.setEnabled(val.equals("square"));
		}
		boolean anchorCtr = false;
		String attrValue = getAttribute(attributes, "anchorCtr", ctx);
		if (attrValue != null) {
			anchorCtr = ValueParser.parseBoolean(attrValue);
		}
		// Starts from the host's current code, so an absent or unrecognised anchor keeps it.
		// Otherwise t gives 0, ctr gives 1 and b gives 2.
		int anchorNum = this.host.getVerticalAlign();
		val = getAttribute(attributes, "anchor", ctx);
		if (val != null) {
			if (val.equals("t")) {
				anchorNum = 0;
			}
			if (val.equals("ctr")) {
				anchorNum = 1;
			}
			else if (val.equals("b")) {
				anchorNum = 2;
			}
		}

		// horizontally centered anchors are shifted by 3
		if (anchorCtr && anchorNum != -1) {
			anchorNum += 3;
		}
		this.host.setVerticalAlign(anchorNum);

		super.startElement(localName, attributes, ctx);
	}

	@Override
	public void startChildElement(BaseOoxmlHandler ctx, String tag, Attributes attributes) {

		String val;
		// bodyPr maps no children, so this override is the only place normAutofit is read.
		String localName = stripPrefix(tag, ctx.getNamespacePrefix(-1000));
		if (localName.equals("normAutofit")) {

			val = getAttribute(attributes, "fontScale", ctx);
			if (val != null) {
				// The attribute arrives in thousandths and is cut down by integer division:
				// fontScale 62500 gives 62, and lnSpcReduction 20000 likewise gives 20.
				int fontScale = Integer.parseInt(val) / 1000;
				this.host.setLevelIndex(fontScale);
			}

			val = getAttribute(attributes, "lnSpcReduction", ctx);
			if (val != null) {
				int lnSpcReduction = Integer.parseInt(val) / 1000;
				this.host.setLevelOffset(lnSpcReduction);
			}
		}

		super.startChildElement(ctx, tag, attributes);
	}
}
