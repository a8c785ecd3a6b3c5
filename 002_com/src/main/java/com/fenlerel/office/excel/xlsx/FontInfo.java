/*
 * Plain holder of font attributes with defaults: no underline, weight and charset 9, unwrapped.
 */
package com.fenlerel.office.excel.xlsx;

class FontInfo {
	public short underline;
	public short weight;
	public short charset;
	public boolean wrapped;
	
	public FontInfo() {
		underline = 0;
		weight = 9;
		charset = 9;
		
		wrapped = false;
	}
}
