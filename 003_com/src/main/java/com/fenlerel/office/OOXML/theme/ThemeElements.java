/*
 * Parses themeElements by sending its color, font and format scheme children, in that order, to
 * handlers that all write into the same ThemeBase.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;

public class ThemeElements extends SequentialElementHandler {
	public ThemeElements(ThemeBase base) {
		super("themeElements");
		rules = new ElementRule[] {
		new ElementRule("clrScheme", new ColorSchemeHandler(base), true),
				new ElementRule("fontScheme", new FontSchemeHandler(base)),
				new ElementRule("fmtScheme", new FormatSchemeHandler(base),
						true) };
				
	}
}
