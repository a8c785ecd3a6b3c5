/*
 * Handles cmd by reading its cmd and type attributes into the current behavior, which is cast to
 * TimeCommandBehaviorContainer. Like the other behavior handlers, it does this after the base open
 * has called startNode.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeCommandBehaviorAtom;
import org.apache.poi.hslf.record.TimeCommandBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <cmd>
 */
public class AnimCommandHandler extends AnimBaseHandler {
	public AnimCommandHandler(TimingParser animHost) {
		super("cmd", animHost);

		// An empty call still installs the cBhvr rule, so cBhvr is the only child parsed here.
		addChildren();
	}

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		super.open(uri, atts, parser);

		TimeCommandBehaviorContainer behavior = (TimeCommandBehaviorContainer)this.animHost
		    .getCurrentBehavior();

		String cmd = atts.getValue("cmd");
		if(cmd != null) {
			// The command text is stored whole as VariantAtom(1, 3, cmd). If the attribute is
			// absent, setCommand is never called.
			VariantAtom varuant = new VariantAtom(
				1,
				3, cmd);
			behavior.setCommand(varuant);
		}

		String type = atts.getValue("type");
		// The value passed to setDuration is 1 for call, 0 for evt and 2 for verb. Any other type
		// string, or an absent one, leaves the atom unchanged.
		if(type != null) {
			if("call".equals(type)) {
				((TimeCommandBehaviorAtom)behavior.getBehaviorAtom()).setDuration(1);
			}
			else
				if("evt".equals(type)) {
					((TimeCommandBehaviorAtom)behavior.getBehaviorAtom()).setDuration(0);
				}
				else
					if("verb".equals(type)) {
						((TimeCommandBehaviorAtom)behavior.getBehaviorAtom()).setDuration(2);
					}
		}
	}
}
