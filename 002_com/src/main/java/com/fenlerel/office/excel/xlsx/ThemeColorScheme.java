/*
 * Keeps the workbook's background, fill, border and text colors plus a six-entry palette as ARGB
 * ints, starting from fixed defaults. applyTheme takes a theme index from 1 to 48 and replaces
 * every color with values looked up by name through ThemeParser.findColor, choosing names and
 * tints by index range. getPaletteColor maps any index onto the six entries, adding a per-channel
 * offset for indices past the first six. Colors taken from the parser have their alpha byte forced
 * to 0xFF.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.util.ColorUtil;

/**
 * Applies theme to workbook colors
 */
class ThemeColorScheme {
	public int backgroundColor;
	public int fillColor;
	public int borderColor;
	public int textColor;
	
	/**
	 * Always six entries. getPaletteColor's modulo and division and all the applyPalette branches
	 * rely on this length.
	 */
	protected int[] paletteColors;
	
	public ThemeColorScheme() {
		backgroundColor = 0xFFFFFFFF;
		fillColor = 0xFFE7E7E7;
		borderColor = 0xFF000000;
		textColor = 0xFF000000;
		
		paletteColors = new int[6];
		paletteColors[0] = 0xFF4F81BD;
		paletteColors[1] = 0xFFC0504D;
		paletteColors[2] = 0xFF9BBB59;
		paletteColors[3] = 0xFF71588F;
		paletteColors[4] = 0xFF4198AF;
		paletteColors[5] = 0xFFDB843D;
	}
	
	/**
	 * Returns palette color according to <code>index</code>
	 * If index >= palette size, this method returns palette color
	 * with the same index and slightly tinted
	 */
	public int getPaletteColor(int index) {
		// Any negative index falls back to the first entry.
		if (index < 0) {
			return paletteColors[0];
		}
		
		int palettesize = paletteColors.length;
		// Index 14 gives entry 14 % 6 = 2 with tint step 14 / 6 = 2. Index 5 gives entry 5 with
		// step 0, so no tint.
		int paletteindex = (index % palettesize);
		int tintstep = (index / palettesize);
		
		int color = paletteColors[paletteindex];
		if (tintstep == 0) {
			// return original palette color
			return color;
		} else {
			return tintColor(color, tintstep);
		}
	}
	
	/**
	 * Adds tintStep to each RGB channel independently and rebuilds an opaque color. Step 1 on
	 * 0xFF4F81BD gives 0xFF5082BE.
	 */
	protected int tintColor(int color, int tintStep) {
		int red = ((color & 0x00FF0000) >> 16);
		int green = ((color & 0x0000FF00) >> 8);
		int blue = (color & 0x000000FF);
		
		// The 8-bit mask makes a channel wrap instead of spilling into its neighbour. Blue 0xFF
		// plus 2 becomes 0x01.
		red = (red + tintStep) & 0x000000FF;
		green = (green + tintStep) & 0x000000FF;
		blue = (blue + tintStep) & 0x000000FF;
		
		// The input's alpha is discarded, so the result is always fully opaque.
		color = 0xFF000000;
		color = (color | (red << 16));
		color = (color | (green << 8));
		color = (color | blue); 
		
		return color;
	}
	
	/**
	 * Applies theme to whole workbook color scheme
	 */
	public void applyTheme(int themeIndex, ThemeParser themeParser) {
		// An index outside 1..48 or a null parser leaves every color at its current value.
		if ((themeIndex < 1) || (themeIndex > 48)) {
			return;
		}
		if (themeParser == null) {
			return;
		}
		
		// Each step writes only its own fields, so their order does not change the result.
		applyBackground(themeIndex, themeParser);
		applyFill(themeIndex, themeParser);
		applyBorder(themeIndex, themeParser);
		applyText(themeIndex, themeParser);
		applyPalette(themeIndex, themeParser);
	}
	
	protected void applyBackground(int themeIndex, ThemeParser themeParser) {
		// Indices 1 to 40 use the light color "lt1"; 41 to 48 use the dark color "dk1".
		if (themeIndex < 41) {
			backgroundColor = themeParser.findColor("lt1");
			backgroundColor |= 0xFF000000;
		} else {
			backgroundColor = themeParser.findColor("dk1");
			backgroundColor |= 0xFF000000;
		}
	}

	protected void applyFill(int themeIndex, ThemeParser themeParser) {
		// There are four bands: 1-32 plain "lt1", 33-34 "dk1" at tint 0.88, 35-40 an accent at
		// tint 0.93, and 41-48 "dk1" at tint 0.3.
		if (themeIndex < 33) {	/* light fill */
			fillColor = themeParser.findColor("lt1");
			fillColor |= 0xFF000000;
		} else if (themeIndex < 35) { /* tinted dark fill */
			fillColor = themeParser.findColor("dk1");
			fillColor |= 0xFF000000;
			fillColor = ColorUtil.applyTint(0.88, fillColor);
		} else if (themeIndex >= 35  && themeIndex < 41) { /* tinted accent fill */
			// The accent number is index minus 34, so index 35 reads "accent1" and index 40 reads
			// "accent6". In this band alpha is forced after tinting rather than before.
			fillColor = themeParser.findColor("accent" + (themeIndex - 34));
			fillColor = ColorUtil.applyTint(0.93, fillColor);
			fillColor |= 0xFF000000;
		} else { /* tinted dark fill */
			fillColor = themeParser.findColor("dk1");
			fillColor |= 0xFF000000;
			fillColor = ColorUtil.applyTint(0.3, fillColor);
		}
	}
	
	protected void applyBorder(int themeIndex, ThemeParser themeParser) {
		// Every index uses "tx1". Indices 1 to 40 tint it by -0.5 and 41 to 48 by -0.3.
		if (themeIndex < 41) {
			borderColor = themeParser.findColor("tx1");
			borderColor |= 0xFF000000;
			borderColor = ColorUtil.applyTint(-0.5, borderColor);
		} else {
			borderColor = themeParser.findColor("tx1");
			borderColor |= 0xFF000000;
			borderColor = ColorUtil.applyTint(-0.3, borderColor);
		}
	}
	
	protected void applyText(int themeIndex, ThemeParser themeParser) {
		// Indices 1 to 40 take text from "dk1"; 41 to 48 take it from "tx1".
		if (themeIndex < 41) {
			textColor = themeParser.findColor("dk1");
			textColor |= 0xFF000000;
		} else {
			textColor = themeParser.findColor("tx1");
			textColor |= 0xFF000000;
		}
	}
	
	protected void applyPalette(int themeIndex, ThemeParser themeParser) {
		// themeIndex % 8 is always 0..7 and each value has a branch, so every valid index replaces
		// all six entries. Index 18 gives 2 (the six accents as-is), index 9 gives 1 (shades of
		// "dk1") and index 24 gives 0 (shades of "accent6").
		int variant = (themeIndex % 8);
		
		// darkness shades
		if (variant == 1) {
			int darkColor = themeParser.findColor("dk1");
			darkColor |= 0xFF000000;
			
			// These six tints are not in ascending order, so entry 3 (0.88) sits between 0.55 and
			// 0.7.
			paletteColors[0] = ColorUtil.applyTint(0.93, darkColor);
			paletteColors[1] = ColorUtil.applyTint(0.78, darkColor);
			paletteColors[2] = ColorUtil.applyTint(0.55, darkColor);
			paletteColors[3] = ColorUtil.applyTint(0.88, darkColor);
			paletteColors[4] = ColorUtil.applyTint(0.7, darkColor);
			paletteColors[5] = ColorUtil.applyTint(0.3, darkColor);
		} else if (variant == 2) { // original palette
			// The six theme accents are copied one-to-one into the palette with alpha forced
			// opaque.
			int color1 = themeParser.findColor("accent1");
			color1 |= 0xFF000000;
			paletteColors[0] = color1;
			
			int color2 = themeParser.findColor("accent2");
			color2 |= 0xFF000000;
			paletteColors[1] = color2;
			
			int color3 = themeParser.findColor("accent3");
			color3 |= 0xFF000000;
			paletteColors[2] = color3;
			
			int color4 = themeParser.findColor("accent4");
			color4 |= 0xFF000000;
			paletteColors[3] = color4;
			
			int color5 = themeParser.findColor("accent5");
			color5 |= 0xFF000000;
			paletteColors[4] = color5;
			
			int color6 = themeParser.findColor("accent6");
			color6 |= 0xFF000000;
			paletteColors[5] = color6;
		} else if (variant == 3) { // accent1 shades
			int referenceColor = themeParser.findColor("accent1");
			referenceColor |= 0xFF000000;
			
			// Variants 3 to 7 and 0 share the same six tints from -0.3 up to 0.88, ascending. Only
			// the source accent changes: variant 3 uses accent1, through to variant 0, which uses
			// accent6.
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		} else if (variant == 4) { // accent2 shades
			int referenceColor = themeParser.findColor("accent2");
			referenceColor |= 0xFF000000;
			
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		} else if (variant == 5) { // accent3 shades
			int referenceColor = themeParser.findColor("accent3");
			referenceColor |= 0xFF000000;
			
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		} else if (variant == 6) { // accent4 shades
			int referenceColor = themeParser.findColor("accent4");
			referenceColor |= 0xFF000000;
			
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		} else if (variant == 7) { // accent5 shades
			int referenceColor = themeParser.findColor("accent5");
			referenceColor |= 0xFF000000;
			
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		} else if (variant == 0) { // accent6 shades
			int referenceColor = themeParser.findColor("accent6");
			referenceColor |= 0xFF000000;
			
			paletteColors[0] = ColorUtil.applyTint(-0.3, referenceColor);
			paletteColors[1] = ColorUtil.applyTint(0.05, referenceColor);
			paletteColors[2] = ColorUtil.applyTint(0.3, referenceColor);
			paletteColors[3] = ColorUtil.applyTint(0.55, referenceColor);
			paletteColors[4] = ColorUtil.applyTint(0.73, referenceColor);
			paletteColors[5] = ColorUtil.applyTint(0.88, referenceColor);
		}
	}
	
}
