/*
 * Handles cBhvr, the first child of every behavior element built with addChildren. open records an
 * override property, and then the cTn, tgtEl and attrNameLst children are parsed. All three child
 * handlers share the same animHost, so they write to whichever behavior is current.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <cBhvr>
 */
public class CommonBehaviorHandler extends SequentialElementHandler {
	TimingParser animHost;

	public CommonBehaviorHandler(final TimingParser animHost) {
		super("cBhvr");
		
		this.animHost = animHost;
		// TgtElHandler is given 1 alongside animHost. All three rules are registered under
		// namespace -1.
		rules = new ElementRule[] {
				new ElementRule(-1, "cTn", new CommonTimeNodeHandler(this.animHost)),
				new ElementRule(-1, "tgtEl", new TgtElHandler(this.animHost, 1)),
				new ElementRule(-1, "attrNameLst", new AttrNameListHandler(this.animHost))
			};
	}

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		String sValue = atts.getValue("override");
		if(sValue != null) {
			// Only "childStyle" is recognized. It adds the Override property as an Integer 1
			// variant of type 1, and any other value writes nothing.
			if("childStyle".equals(sValue)) {
				VariantAtom varuant = new VariantAtom(
					TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_Override.getId(),
					1, (Integer)1);
				this.animHost.getCurrentBehavior().getTimeBehavior().addProperty(varuant);
			}
		}
		
		// Runs after the property is added, so the override is already on the behavior before any
		// child element is parsed.
		super.open(uri, atts, parser);
	}
}
