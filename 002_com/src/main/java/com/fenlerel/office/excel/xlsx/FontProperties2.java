package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

/**
 * Utility class for applying new font properties
 * to given XLS font object
 */
class FontProperties2 {
	protected double fontSize;
	protected EFontFamily fontFamily;
	protected String fontName;
	protected boolean bold;
	protected boolean italic;
	protected byte underlineType;
	protected boolean strikeout;
	
	protected short colorIndex;
	
	/**
	 * Bits: 0x01 size, 0x02 family, 0x04 bold, 0x08 italic, 0x10 underline, 0x20 strikeout, 0x40
	 * color. The font name has no bit and is used whenever it is non-null.
	 */
	protected byte changedFlags;
	
	/**
	 * Defaults are 11 pt and color index 8, with no change flags set.
	 */
	public FontProperties2() {
		fontSize = 11.0;
		fontFamily = EFontFamily.ENotSet;
		fontName = null;
		bold = false;
		italic = false;
		underlineType = 0;
		strikeout = false;
		changedFlags = 0x0;
		colorIndex = 8;
	}
	
	protected void setFontSize(double pointsSize) {
		fontSize = pointsSize;
		changedFlags = (byte) (changedFlags | 0x01);
	}
	
	protected void setFontFamily(EFontFamily family) {
		fontFamily = family;
		changedFlags = (byte) (changedFlags | 0x02);
	}
	
	public void setFontName(String name) {
		fontName = null;
		if (name != null) {
			fontName = name;
		}
	}
	
	protected void setBold(boolean state) {
		bold = state;
		changedFlags = (byte) (changedFlags | 0x04);
	}
	
	protected void setItalic(boolean state) {
		italic = state;
		changedFlags = (byte) (changedFlags | 0x08);
	}
	
	protected void setUnderline(byte utype) {
		underlineType = utype;
		changedFlags = (byte) (changedFlags | 0x10);
	}
	
	protected void setStrikeout(boolean state) {
		strikeout = state;
		changedFlags = (byte) (changedFlags | 0x20);
	}
	
	protected void setColorIndex(short index) {
		colorIndex = index;
		changedFlags = (byte) (changedFlags | 0x40);
	}
	
	/**
	 * Applies new font properties to given XLS font object
	 * Only properties with set changed flags are changed in font
	 * object
	 * 
	 * @param font valid XLS font object; if null this method has no effect
	 */
	public void applyToFont(org.apache.poi.hssf.usermodel.ab font) {
		if (font != null) {
			if (fontName != null) {
				font.nZ(fontName);
			}
			
			// Height is in twentieths of a point: 11.0 gives 220, and fractions truncate, so 10.53
			// gives 210.
			short pointsSize = (short)(int)(fontSize * 20.0); 
			
			if ((changedFlags & 0x01) != 0x0) {
				font.bT(pointsSize);
			}
			if ((changedFlags & 0x08) != 0x0) {
				font.gu(italic);
			}
			if ((changedFlags & 0x10) != 0x0) {
				font.M(underlineType);
			}
			if ((changedFlags & 0x04) != 0x0) {
				// 700 is the bold weight and 400 is normal.
				short boldWeight = (bold) ? (short) 700 : (short) 400;
				font.dH(boldWeight);
			}
			if ((changedFlags & 0x20) != 0x0) {
				font.ho(strikeout);
			}
			if ((changedFlags & 0x40) != 0x0) {
				font.dG(colorIndex);
			}
		}
	}
	
	/**
	 * Writes font object to XLS workbook and assigns it to given cell style
	 * 
	 * @param wbook valid XLS workbook
	 * @param cellStyle valid XLS cellstyle
	 */
	public void writeFont(at wbook, org.apache.poi.hssf.usermodel.k cellStyle) {
		assert(cellStyle != null);		
		assert(wbook != null);
		
		// with exactly four fonts in the workbook the first font is changed in place
		// and the new record is added by the alternate method
		boolean localFontApplied = false;
		if (wbook.bSC() == 4) {
			org.apache.poi.hssf.usermodel.ab fontZero = wbook.dO((short)0);
			applyToFont(fontZero);
			localFontApplied = true;
		}
		
		FontRecord record = new FontRecord();
		
		// first of all: try to provide base font
		org.apache.poi.hssf.usermodel.ab baseFont = ao.a(cellStyle, wbook);
		// Copies the style's current font, so only flagged properties override it. Without a base
		// font every property is written, with Arial and the defaults.
		if (baseFont != null) {
			FontRecord baseRec = baseFont.bQZ();
			if (baseRec != null) {
				record.d(baseRec);
			}
		}
		
		// add new font properties
		if (fontName != null) {
			record.nZ(fontName);
			byte len = (byte)fontName.length(); 
			record.N(len);
		} else {
			if (baseFont == null) {
				String fontStr = "Arial";
				record.nZ(fontStr);
				record.N((byte)fontStr.length());
			}
		}
		
		short pointsSize = (short)(int)(fontSize * 20.0); 
		
		if ((changedFlags & 0x01) != 0x0) {
			record.bT(pointsSize);
		} else {
			if (baseFont == null) {
				record.bT(pointsSize);
			}
		}
		if ((changedFlags & 0x08) != 0x0) {
			record.gu(italic);
		} else {
			if (baseFont == null) {
				record.gu(italic);
			}
		}
		if ((changedFlags & 0x10) != 0x0) {
			record.M(underlineType);
		} else {
			if (baseFont == null) {
				record.M(underlineType);
			}
		}
		if ((changedFlags & 0x04) != 0x0) {
			int boldWeight = (bold) ? 700 : 400;
			record.bW((short)boldWeight);
		} else {
			if (baseFont == null) {
				int boldWeight = (bold) ? 700 : 400;
				record.bW((short)boldWeight);
			}
		}
		if ((changedFlags & 0x20) != 0x0) {
			record.ho(strikeout);
		} else {
			if (baseFont == null) {
				record.ho(strikeout);
			}
		}
		if ((changedFlags & 0x40) != 0x0) {
			record.bV(colorIndex);
		} else {
			if (baseFont == null) {
				record.bV(colorIndex);
			}
		}
		// The index returned by the add call is looked up and assigned to the style.
		int newFontIndex = 0;
		if (localFontApplied) {
			newFontIndex = wbook.c(record);
		} else {
			newFontIndex = wbook.i(record);
		}
		org.apache.poi.hssf.usermodel.ab newFont = wbook.dO((short)newFontIndex);
		cellStyle.b(newFont);
	}
}
