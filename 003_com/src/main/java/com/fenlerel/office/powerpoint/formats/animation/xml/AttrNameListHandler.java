package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.AttrNameHandler;
import com.fenlerel.office.OOXML.AttrNameRootHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import java.util.HashMap;

import org.apache.poi.hslf.record.VariantAtom;

/*
 * <attrNameLst>
 */
public class AttrNameListHandler extends AttrNameRootHandler {
	private TimingParser animHost;
	
	public AttrNameListHandler(final TimingParser animHost) {
		super("attrNameLst");
		this.animHost = animHost;
		
		HashMap<String, ParseState> aspRules = new HashMap<String, ParseState>();

		// Each attrName element builds its own VariantAtom and hands it to g, in document order.
		aspRules.put("attrName", new AttrNameHandler("attrName") {
			@Override
			protected void handleValue(String value, BaseOoxmlHandler parser) {
				VariantAtom varuant = new VariantAtom(3, value);
				animHost.getCurrentBehavior().getTimeBehavior().g(varuant);
			}
		});
		
		// Registered under id -1, the same id the ElementRule entries in these handlers use.
		handlersById.put(-1, aspRules);
	}
}
