/*
 * Pairs an int color value with an optional name, which setName may clear with null.
 */
package com.fenlerel.office.excel.xlsx;

class NamedColor {
	public int color;
	public String name;
	
	public NamedColor(int rgbvalue) {
		color = rgbvalue;
		name = null;
	}
	
	public void setName(String colorName) {
		name = null;
		if (colorName != null) {
			name = colorName;
		}
	}
}
