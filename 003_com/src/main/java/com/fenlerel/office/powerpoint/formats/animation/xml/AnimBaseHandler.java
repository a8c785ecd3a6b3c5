/*
 * Gives every animation behavior handler the same bracketing around its element. open calls
 * animHost.startNode with the element's local name before the sequential child parsing starts, and
 * end calls animHost.popNode before finishing. Subclass open methods read
 * animHost.getCurrentBehavior only after super.open, so startNode has already run for their
 * element. addChildren puts a cBhvr rule, bound to the same animHost, ahead of the subclass's own
 * child rules.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.xml.sax.Attributes;

/*
 * Base for the animation behavior elements, which all start with a <cBhvr> child
 */
public class AnimBaseHandler extends SequentialElementHandler {
	protected TimingParser animHost;

	public AnimBaseHandler(String endTag, TimingParser animHost) {
		super(endTag);
		this.animHost = animHost;
	}

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		this.animHost.startNode(localName(uri, parser));
		super.open(uri, atts, parser);
	}

	protected void addChildren(ElementRule... rules) {
		// Replaces any earlier rules with a new array one slot longer than the arguments. For
		// example, AnimHandler passes only tavLst and gets [cBhvr, tavLst], and an empty call
		// leaves cBhvr as the only child rule.
		this.rules = new ElementRule[rules.length + 1];
		this.rules[0] = new ElementRule(-1, "cBhvr", new CommonBehaviorHandler(this.animHost));
		
		for(int i = 0; i < rules.length; i++) {
			this.rules[i+1] = rules[i];
		}
	}

	@Override
	protected void end(BaseOoxmlHandler parser) throws OOXMLException {
		// Runs popNode before super.end, the reverse of open, so the startNode and popNode calls
		// stay paired for each element.
		this.animHost.popNode();
		super.end(parser);
	}
}
