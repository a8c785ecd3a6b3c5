/*
 * Handles attrNameLst by turning the text of each attrName child into a VariantAtom. The atom is
 * appended to the attribute names of the behavior that animHost currently holds. Children are
 * looked up by local name in a map registered under namespace -1, and names other than attrName
 * have no handler here.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import java.util.HashMap;

import org.apache.poi.hslf.record.VariantAtom;

/*
 * <attrNameLst>
 */
public class AttrNameListHandler extends MappedElementHandler {
	private TimingParser animHost;
	
	public AttrNameListHandler(final TimingParser animHost) {
		super("attrNameLst");
		this.animHost = animHost;
		
		// Maps a local element name to its handler. Only attrName is registered.
		HashMap<String, ParseState> aspRules = new HashMap<String, ParseState>();

		// Each attrName element builds its own VariantAtom and adds it to the behavior's attribute names, in document order.
		aspRules.put("attrName", new TextElementHandler("attrName") {
			@Override
			protected void onText(String value, BaseOoxmlHandler parser) {
				// Uses the two-argument VariantAtom form with type 3 and the raw text, and no
				// instance number. Repeated names are each added, with no de-duplication.
				VariantAtom varuant = new VariantAtom(3, value);
				animHost.getCurrentBehavior().getTimeBehavior().addVariant(varuant);
			}
		});
		
		// Namespace key -1 is the same value that the ElementRule entries in the sibling handlers
		// use.
		handlersByNamespace.put(-1, aspRules);
	}
}
