package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.shape.base.ChildElement;

/**
 * Only spDef is recognised. Its contents are parsed by SheetModel straight into the theme.
 */
public class ObjectDefaults extends SequentialElementHandler
{
	public ObjectDefaults (ThemeBase theme) {
		super("objectDefaults");
		rules = new ElementRule[] {
				new ChildElement("spDef", new SheetModel(theme), false),
		};
	}
}
