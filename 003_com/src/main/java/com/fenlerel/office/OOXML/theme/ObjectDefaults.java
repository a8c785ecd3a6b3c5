package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;

/**
 * Only spDef is recognised. The theme keeps no default shape, so the element is matched and
 * skipped.
 */
public class ObjectDefaults extends SequentialElementHandler
{
	public ObjectDefaults (ThemeBase theme) {
		super("objectDefaults");
		rules = new ElementRule[] {
				new ElementRule(-1, "spDef"),
		};
	}
}
