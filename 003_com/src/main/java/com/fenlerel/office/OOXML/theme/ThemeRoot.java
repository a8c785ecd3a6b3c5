/*
 * Parses the root theme element: its name attribute goes to the ThemeBase, and its themeElements
 * and objectDefaults children go to their own handlers.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;

import org.xml.sax.Attributes;

public class ThemeRoot extends SequentialElementHandler {
	protected ThemeBase base;
	
	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler)
			throws OOXMLException {
		// The name is stored before super.open, so it is set before any child is handled; a
		// missing name leaves the current name in place.
		String val = attrs.getValue("name");
		if (val != null) {
			base.setName(val);
		}
		super.open(uri, attrs, handler);
	}
	

	/**
	 * The same ThemeBase is given to both child handlers, so all parsed parts land in one object.
	 */
	public ThemeRoot(ThemeBase base) {
		super("theme");
		this.base = base;
		rules = (new ElementRule[] {
				new ElementRule("themeElements", new ThemeElements(base), true),
				new ElementRule("objectDefaults", new ObjectDefaults(base), false) });
	}
}
