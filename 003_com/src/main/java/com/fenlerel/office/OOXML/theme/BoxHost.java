package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;

/**
 * What shapes look up in their theme: colors by scheme name, fill and line styles by index and
 * the major and minor fonts.
 */
public interface BoxHost {
	ArgbColor resolveColor(String base, int tint, int shade);

	ThemeEntry getElement(int index);

	LineStyle getLineStyle(int index);

	ArgbColor findColor(String colorName);

	String getVersion(String type);

	String getMajorVersion();

	String getMinorVersion();
}
