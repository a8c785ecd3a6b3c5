/*
 * Collects font attributes and writes them into a fresh font record for a cell style. The style's
 * existing font record, if any, is copied in first, and then each attribute whose setter ran
 * overrides it. When the style has no font, every attribute is written from its current value or
 * default. The record goes to workbook.i, and the returned number, cast to short, passes through
 * workbook.dO to style.b.
 */
package com.fenlerel.office.excel.ods;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.k;

class FontSettings {
	protected double fontSize = 11.0;
	protected EFontFamily fontFamily = EFontFamily.ENotSet;
	protected String fontName = null;
	protected boolean bold = false;
	protected boolean italic = false;
	protected byte underline = 0;
	protected boolean strikeout = false;
	
	/**
	 * One bit per setter: 0x01 size, 0x02 family, 0x04 bold, 0x08 italic, 0x10 underline, 0x20
	 * strikeout, 0x40 color. The name has no bit; a non-null name counts as set.
	 */
	protected byte setFlags = 0;
	
	protected short colorIndex = 8;
	
	public FontSettings() {
	}
	
	protected void setFontSize(double fontSize) {
		this.fontSize = fontSize;
		
		setFlags |= 0x01;
	}
	
	protected void setFontFamily(EFontFamily fontFamily) {
		this.fontFamily = fontFamily;
		
		setFlags |= 0x02;
	}
	
	/**
	 * Passing null clears a previously set name, so applyTo keeps the copied name, or uses Arial
	 * when the style has no font.
	 */
	public void setFontName(String fontName) {
		this.fontName = null;
		if (fontName != null) {
			this.fontName = fontName;
		}
	}
	
	protected void setBold(boolean bold) {
		this.bold = bold;
		
		setFlags |= 0x04;
	}
	
	protected void setItalic(boolean italic) {
		this.italic = italic;
		
		setFlags |= 0x08;
	}
	
	protected void setUnderline(byte underline) {
		this.underline = underline;
		
		setFlags |= 0x10;
	}
	
	protected void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
		
		setFlags |= 0x20;
	}
	
	protected void setColorIndex(short colorIndex) {
		this.colorIndex = colorIndex;
		
		setFlags |= 0x40;
	}
	
	public void applyTo(at workbook, k style) {
		assert(style != null);
		assert(workbook != null);
		
		FontRecord fr = new FontRecord();
		
		ab font = ao.a(style, workbook);
		if (font != null) {
			FontRecord oldFontRec = font.bQZ();
			if (oldFontRec != null) { 
				fr.d(oldFontRec);
			}
		}
				
		if (fontName != null) {			
			fr.nZ(fontName);
			fr.N((byte)fontName.length());
		}
		else if (font == null){
			fr.nZ("Arial");
			fr.N((byte)("Arial".length()));
		}
		// Size is written in twentieths, so 11.0 becomes 220 and 10.5 becomes 210.
		short size = (short)(int)(fontSize * 20);
		if ((setFlags & 0x01) != 0) {
			fr.bT(size);
		}
		else if (font == null) {
			fr.bT(size);
		}
		
		// Each attribute from here on is written if its setter ran or if the style had no font;
		// otherwise the copied value stays.
		if ((setFlags & 0x08) != 0) {
			fr.gu(italic);
		}
		else if (font == null) {
			fr.gu(italic);
		}
		
		if ((setFlags & 0x10) != 0) {
			fr.M(underline);
		}
		else if (font == null){
			fr.M(underline);
		}
		
		int fw = 400;
		if (bold) {
			fw = 700;
		}
		if ((setFlags & 0x04) != 0) {
			fr.bW((short)fw);
		}
		else if (font == null) {
			fr.bW((short)fw);
		}
		
		if ((setFlags & 0x20) != 0) {
			fr.ho(strikeout);
		}
		else if (font == null){
			fr.ho(strikeout);
		}
		
		if ((setFlags & 0x40) != 0) {
			fr.bV(colorIndex);
		}
		else if (font == null) {
			fr.bV(colorIndex);
		}
		
		short fontIndex = (short)workbook.i(fr);
		
		style.b(workbook.dO(fontIndex));
	}
}
