package com.fenlerel.office.OOXML.theme;

import java.util.Map;

/**
 * The color map of one master or layout: taken from the theme when the sheet is registered and
 * put back when the sheet's shapes are read again.
 */
public class SheetColorMap {
	private final Map<String, String> nameMap;

	public SheetColorMap(ThemeBase base) {
		nameMap = base.nameMap;
	}

	public void apply(ThemeBase base) {
		base.setNameMap(nameMap);
	}
}
