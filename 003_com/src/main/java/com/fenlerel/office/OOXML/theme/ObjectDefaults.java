package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;

/**
 * Only spDef is recognised. Its contents are parsed by SheetModel straight into the theme.
 */
public class ObjectDefaults extends SequentialElementHandler
{
	public ObjectDefaults (ThemeBase theme) {
		super("objectDefaults");
		rules = new ElementRule[] {
				new ElementRule("spDef", new SheetModel(theme), false),
		};
	}
}
