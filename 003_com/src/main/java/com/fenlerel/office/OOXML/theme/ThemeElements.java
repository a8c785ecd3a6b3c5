package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.shape.base.ChildElement;

/**
 * All three scheme handlers write into the same ThemeBase. clrScheme and fmtScheme pass true as
 * the third argument, while fontScheme uses the two-argument form.
 */
public class ThemeElements extends SequentialElementHandler {
	public ThemeElements(ThemeBase base) {
		super("themeElements");
		rules = new ElementRule[] {
		new ChildElement("clrScheme", new ColorSchemeHandler(base), true),
				new ChildElement("fontScheme", new FontSchemeHandler(base)),
				new ChildElement("fmtScheme", new FormatSchemeHandler(base),
						true) };
				
	}
}
