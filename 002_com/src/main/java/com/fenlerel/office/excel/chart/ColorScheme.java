/*
 * Holds the colours for eight numbered chart themes and applies them to a sheet object of type l.
 * Each shared THEME_n instance runs init with its number when it is built, which fills the four
 * single colours and a palette array. getColor maps any index onto that palette: indexes past the
 * end wrap around and are lightened step by step through shadeColor. applyToSheet pushes the
 * single colours and then palette entries into the sheet through its short-named calls, with two
 * paths chosen by what bPs returns.
 */
package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.l;

public class ColorScheme {

	/**
	 * Each constant is built once when the class loads. They all share the private constructor, so
	 * these eight are the only instances.
	 */
	public static final ColorScheme THEME_0 = new ColorScheme( 0 );
	public static final ColorScheme THEME_1 = new ColorScheme( 1 );
	public static final ColorScheme THEME_2 = new ColorScheme( 2 );
	public static final ColorScheme THEME_3 = new ColorScheme( 3 );
	public static final ColorScheme THEME_4 = new ColorScheme( 4 );
	public static final ColorScheme THEME_5 = new ColorScheme( 5 );
	public static final ColorScheme THEME_6 = new ColorScheme( 6 );
	public static final ColorScheme THEME_7 = new ColorScheme( 7 );

	/**
	 * Field initializers run before the constructor body, so whatever init assigns replaces the
	 * defaults declared below.
	 */
	private ColorScheme( int themeId ) {
		init( themeId );
	};
	public int primaryColor = 0xFFFFFFFF;
	public int secondaryColor = 0xFFFFFFFF;
	public int borderColor = 0xFF868686;
	public int fontColor = 0xFF101010;
	/**
	 * Themes 1 and the default case give a 5-entry palette and all other themes give 6. That
	 * length decides where getColor wraps.
	 */
	private int[] palette = { 0xFF0693E0, 0xFFFFD705, 0xFF5AC700, 0xFFED0004, 0xFF6A0091, 0xFFF9D507 };

	/**
	 * An id outside 0–7 falls to the default branch, which sets the same values as theme 1.
	 */
	protected void init( int themeId ) {
		switch (themeId) {
		case 0:
			palette = new int[] { 0xFF0693E0, 0xFFFFD705, 0xFF5AC700,
					0xFFED0004, 0xFF6A0091, 0xFFF9D507 };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFFFFFFF;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		case 1:
			palette = new int[] { 0xFF3EBEBD, 0xFFFFB554, 0xFF949FB1,
					0xFF4C5260, 0xFFFA4443 };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFFFFFFF;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		case 2:
			palette = new int[] { 0xFF71893F, 0xFF849F4B, 0xFF94B255,
					0xFFA9C379, 0xFFC0D2A4, 0xFFD5E0C4 };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFEFF3EA;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		case 3:
			palette = new int[] { 0xFF357D91, 0xFF3F92A9, 0xFF47A4BD,
					0xFF70B7CD, 0xFFA0CAD9, 0xFFC1DBE5 };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFE9F1F5;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		// Themes 4, 5 and 6 share one set of primary, border and font values that differs from the
		// other themes. Only their palettes and secondary colours vary.
		case 4:
			palette = new int[] { 0xFFB66D31, 0xFFD37F3A, 0xFFEC8F42,
					0xFFF8A56E, 0xFFF9BE9E, 0xFFFBD3C1 };
			primaryColor = 0xFF03010C;
			secondaryColor = 0xFF2F2B42;
			borderColor = 0xFF9E9DA2;
			fontColor = 0xFFF5F4F6;
			break;
		case 5:
			palette = new int[] { 0xFF0693E0, 0xFFFFD705, 0xFF5AC700,
					0xFFED0004, 0xFF6A0091, 0xFFF9D507 };
			primaryColor = 0xFF03010C;
			secondaryColor = 0xFF03010C;
			borderColor = 0xFF9E9DA2;
			fontColor = 0xFFF5F4F6;
			break;
		case 6:
			palette = new int[] { 0xFFF9CA02, 0xFFF07515, 0xFFC4003E,
					0xFF6E55A6, 0xFF0394D7, 0xFF00AF4A };
			primaryColor = 0xFF03010C;
			secondaryColor = 0xFF2F2B42;
			borderColor = 0xFF9E9DA2;
			fontColor = 0xFFF5F4F6;
			break;
		case 7:
			palette = new int[] { 0xFFF9CA02, 0xFFF07515, 0xFFC4003E,
					0xFF6E55A6, 0xFF0394D7, 0xFF00AF4A };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFFFFFFF;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		default:
			palette = new int[] { 0xFF3EBEBD, 0xFFFFB554, 0xFF949FB1,
					0xFF4C5260, 0xFFFA4443 };
			primaryColor = 0xFFFFFFFF;
			secondaryColor = 0xFFFFFFFF;
			borderColor = 0xFF868686;
			fontColor = 0xFF101010;
			break;
		}

	};
	
	/**
	 * Adds the same amount to each RGB channel and masks each result to 8 bits, so a channel that
	 * passes 0xFF wraps around instead of clamping. For example, 0xF0 + 0x20 = 0x110 becomes 0x10.
	 */
	private int shadeColor( int color, int percentage)
	{
		int r = ((color & 0x00FF0000) >> 16); 
		r += percentage;
		r &= 0x000000FF;
		int g = ((color & 0x0000FF00) >> 8); 
		g += percentage;
		g &= 0x000000FF;
		int b = (color & 0x000000FF); 
		b += percentage;
		b &= 0x000000FF;
		// Alpha is always forced to 0xFF, whatever the input colour's alpha was.
		color = 0xFF000000;
		color |=  (r << 16);
		color |=  (g << 8);
		color |=  b;
		return color;
	}

	/**
	 * The remainder picks the palette slot and the quotient is the shade step. With a 6-entry
	 * palette, idx 13 gives slot 1 and step 2, so each channel of palette[1] goes up by 2. Indexes
	 * 0–5 return the palette colour unchanged.
	 */
	public int getColor( int idx )
	{
		int tintIdx = 0;
		if( idx < 0 ) // negative index: first palette color
		{
			return palette[tintIdx];
		}
		int modelNum = palette.length;
		tintIdx = (idx) % modelNum;
		int TintAndShade = (idx) / modelNum;
		int baseColor = palette[tintIdx];
		if( TintAndShade != 0 ) 
		{
			baseColor = shadeColor( baseColor, TintAndShade);
		}
		return baseColor;
	}
	
	/**
	 * A null sheet does nothing. Any Throwable raised inside is discarded, so calls made before
	 * the failure stay in effect.
	 */
	public void applyToSheet(l sheet) {
		if (sheet != null) {
			try {
				sheet.Kl(primaryColor);
				sheet.ia(fontColor);
				sheet.ik(borderColor);
				int displayMode = sheet.bPs();
				// When bPs returns 3, only entry 0 is selected through Kg, and gl receives 20
				// colours. With a 6-entry palette, indexes 6–11 get shade step 1, 12–17 get step 2
				// and 18–19 get step 3.
				if (displayMode == 3) {
					sheet.Kk(primaryColor);
					int sc = sheet.bPw();
					if (sc > 0) {
						sheet.Kg(0);
						for (int i = 0; i < 20; i++) {
							sheet.gl(i, getColor(i));
						}
					}
				} else {
					sheet.Kk(secondaryColor);
					int k = sheet.bPw();
					// In the other path, every index below bPw is selected in turn and given its
					// own getColor colour. A bPw of zero or less skips the loop.
					for (int i = 0; i < k; i++) {
						sheet.Kg(i);
						sheet.ag(getColor(i), true);
					}
				}
			} catch (Throwable th) {

			}
		}
	}
};
