package com.fenlerel.office.OOXML.theme;

/**
 * One fill style of the theme's format scheme.
 */
public class ThemeEntry {
	/** The position in the fill style list; -1 for a missing entry. */
	public int index;
	public FillStyle fill;
}
