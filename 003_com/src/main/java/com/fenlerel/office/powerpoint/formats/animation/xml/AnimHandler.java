/*
 * Handles anim by copying its by, from, to, calcmode and valueType attributes onto the current
 * behavior, cast to TimeAnimateBehaviorContainer. The tavLst child is handed to TavListHandler,
 * which shares the same animHost. Its rule comes after cBhvr because of addChildren.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeAnimateBehaviorAtom;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <anim>
 */
public class AnimHandler extends AnimBaseHandler {
	public AnimHandler(TimingParser animHost) {
		super("anim", animHost);

		addChildren(
		    new ElementRule(-1, "tavLst", new TavListHandler(this.animHost)));
	}

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		super.open(uri, atts, parser);
		
		// Cast without a check, so the behavior made for this node must be a
		// TimeAnimateBehaviorContainer.
		TimeAnimateBehaviorContainer behavior = (TimeAnimateBehaviorContainer)this.animHost.getCurrentBehavior();
		
		VariantAtom varuant;
		
		// Each of by, from and to is stored only when the attribute is present; an absent one
		// leaves that slot untouched. by is the container's first value (instance 1), from its
		// second (instance 2), as a .ppt file holds them.
		String by = atts.getValue("by");
		if(by != null) {
			varuant = new VariantAtom(1, 3, by);
			behavior.setCalcModeValue(varuant);
		}
		
		String from = atts.getValue("from");
		if(from != null) {
			varuant = new VariantAtom(2, 3, from);
			behavior.setFromValue(varuant);
		}
		
		String to = atts.getValue("to");
		if(to != null) {
			// to is the third value (instance 3), set through setToValue.
			varuant = new VariantAtom(3, 3, to);
			behavior.setToValue(varuant);
		}
		
		// The attribute is read as lowercase "calcmode". Ad receives 0 for discrete, 1 for lin and
		// 2 for fmla. Any other string leaves the atom untouched.
		String calcMode = atts.getValue("calcmode");
		if(calcMode != null) {
			if("discrete".equals(calcMode)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ad(0);
			}
			else if("lin".equals(calcMode)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ad(1);
			}
			else if("fmla".equals(calcMode)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ad(2);
			}
		}
		
		// Ae receives 0 for str, 1 for num and 2 for clr. An unrecognized or absent value writes
		// nothing, so the atom keeps whatever it held before.
		String valueType = atts.getValue("valueType");
		if(valueType != null) {
			if("str".equals(valueType)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ae(0);
			}
			else if("num".equals(valueType)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ae(1);
			}
			else if("clr".equals(valueType)) {
				((TimeAnimateBehaviorAtom)behavior.getBehaviorAtom()).Ae(2);
			}
		}
	}
}
