/*
 * Derives a sheet's fill, grid, border and text colors and a six-entry palette from a theme's
 * named colors, chosen by a style number from 1 to 48. applyTheme runs the five update methods in
 * turn, and each looks names up through ThemeHandler.getColorByName and forces the alpha byte to
 * 0xff. An id outside 1..48 or a null handler leaves the current colors untouched. getPaletteColor
 * then cycles through the palette and brightens colors on each further pass.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.util.ColorUtils;

class ThemeStyle
{
	/**
	 * These defaults stay in use until applyTheme runs: opaque white fill, light grey grid, black
	 * border and black text.
	 */
	public int fillColor   = 0xffffffff; 
	public int gridColor   = 0xffe7e7e7; 
	public int borderColor = 0xff000000; 
	public int textColor   = 0xff000000;
	
	protected int[] colorPalette;
	
	public ThemeStyle()
	{
		super();
		
		// The palette length of six sets the cycle length used by getPaletteColor.
		colorPalette    = new int[6];
		colorPalette[0] = 0xff4f81bd;
		colorPalette[1] = 0xffc0504d;
		colorPalette[2] = 0xff9bbb59;
		colorPalette[3] = 0xff71588f;
		colorPalette[4] = 0xff4198af;
		colorPalette[5] = 0xffdb843d;
	}
	
	// adds value to each channel (wrapping at 0xff), result is opaque
	protected int brightenColor(int color,int value)
	{
		// Example: brightenColor(0xff4f81bd, 1) gives 0xff5082be, and a channel already at 0xff
		// plus 1 becomes 0x00.
		int red   = (((color&0x00ff0000)>>16)+value)&0xff;
		int green = (((color&0x0000ff00)>>8)+value)&0xff;
		int blue  = ((color&0x000000ff)+value)&0xff;
		return 0xff000000|(red<<16)|(green<<8)|blue;
	}	
	
	public void applyTheme(int themeId,ThemeHandler theme)
	{
	   if (themeId<1 || themeId>48 || theme==null)
		   return;
		   
	   updateFillColor(themeId,theme);
	   updateGridColor(themeId,theme);
	   updateBorderColor(themeId,theme);
	   updateTextColor(themeId,theme);
	   updatePalette(themeId,theme);
	}
	
	protected void updateFillColor(int themeId,ThemeHandler theme)
	{
	   // Ids 1 to 40 take lt1, and ids 41 to 48 take dk1.
	   if (themeId<41)
	   {
		   fillColor = theme.getColorByName("lt1");
		   fillColor = 0xff000000 | fillColor;		   
	   }
	   else
	   {
		   fillColor = theme.getColorByName("dk1");
		   fillColor = 0xff000000 | fillColor;
	   }
	}
	
	protected void updateGridColor(int themeId,ThemeHandler theme)
	{
		   // Four bands: 1-32 take lt1 untinted, 33-34 take dk1 tinted 0.88, 35-40 take an accent
		   // tinted 0.93, and 41-48 take dk1 tinted 0.3.
		   if (themeId<33)
		   {
			   gridColor = theme.getColorByName("lt1");
			   gridColor = 0xff000000 | gridColor;	   
		   }
		   else if (themeId<35)
		   {
			   gridColor = theme.getColorByName("dk1");
			   gridColor = 0xff000000 | gridColor;
			   gridColor = ColorUtils.tint(0.88,gridColor);
		   }		   
		   else if (themeId>=35 && themeId<41)
		   {
			   // themeId-34 maps 35 to accent1 through 40 to accent6; here tint gets the raw value
			   // and alpha is forced afterwards.
			   gridColor = theme.getColorByName("accent"+(themeId-34));
			   gridColor = ColorUtils.tint(.93,gridColor);
			   gridColor = 0xff000000 | gridColor;	
			   
		   }
		   else
		   {
			   gridColor = theme.getColorByName("dk1");
			   gridColor = 0xff000000 | gridColor;	
			   gridColor = ColorUtils.tint(0.3,gridColor);
		   }
	}

	protected void updateBorderColor(int themeId,ThemeHandler theme)
	{
	   // Both bands read tx1 and differ only in the tint factor: -0.50 below 41 and -0.30 from 41
	   // up.
	   if (themeId<41)
	   {
		   borderColor = theme.getColorByName("tx1");
		   borderColor = 0xff000000 | borderColor;
		   borderColor = ColorUtils.tint(-.50,borderColor);
	   }
	   else
	   {
		   borderColor = theme.getColorByName("tx1");
		   borderColor = 0xff000000 | borderColor;
		   borderColor = ColorUtils.tint(-.30,borderColor);
	   }
	}
	
	protected void updateTextColor(int themeId,ThemeHandler theme)
	{
	   // Text uses dk1 below 41 and tx1 from 41 up.
	   if (themeId < 41)
	   {
		   textColor = theme.getColorByName("dk1");
		   textColor = 0xff000000 | textColor;	   
	   }
	   else
	   {
		   textColor = theme.getColorByName("tx1");
		   textColor = 0xff000000 | textColor;	   
	   }
	}
	
	protected void updatePalette(int themeId,ThemeHandler theme)
	{
		// The residue of themeId mod 8 picks the palette. A residue of 1 gives six tints of dk1, 2
		// gives the six accents unchanged, and 3 to 7 then 0 give shades of accent1 to accent6.
		// For example, id 11 leaves 3 and uses accent1, while id 16 leaves 0 and uses accent6.
		// Through applyTheme the id is at least 1, so one branch always runs and all six entries
		// are replaced.
		if (themeId%8==1)
		{
			int baseColor = theme.getColorByName("dk1");
			baseColor = 0xff000000 | baseColor;
			
			colorPalette[0] = ColorUtils.tint( 0.93,baseColor);
			colorPalette[1] = ColorUtils.tint( 0.78,baseColor);
			colorPalette[2] = ColorUtils.tint( 0.55,baseColor);
			colorPalette[3] = ColorUtils.tint( 0.88,baseColor);
			colorPalette[4] = ColorUtils.tint( 0.70,baseColor);
			colorPalette[5] = ColorUtils.tint( 0.30,baseColor);
			
		}		
		else if (themeId%8==2)
		{
			colorPalette[0] = 0xff000000 | theme.getColorByName("accent1");
			colorPalette[1] = 0xff000000 | theme.getColorByName("accent2");
			colorPalette[2] = 0xff000000 | theme.getColorByName("accent3");
			colorPalette[3] = 0xff000000 | theme.getColorByName("accent4");
			colorPalette[4] = 0xff000000 | theme.getColorByName("accent5");
			colorPalette[5] = 0xff000000 | theme.getColorByName("accent6");
			
		}
		else if (themeId%8==3)
		{
			int baseColor = theme.getColorByName("accent1");
			baseColor = 0xff000000 | baseColor;
			// Every accent branch uses the same six tint steps, from -0.30 up to 0.88.
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}
		else if (themeId%8==4)
		{
			int baseColor = theme.getColorByName("accent2");
			baseColor = 0xff000000 | baseColor;
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}
		else if (themeId%8==5)
		{
			int baseColor = theme.getColorByName("accent3");
			baseColor = 0xff000000 | baseColor;
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}		
		else if (themeId%8==6)
		{
			int baseColor = theme.getColorByName("accent4");
			baseColor = 0xff000000 | baseColor;
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}
		else if (themeId%8==7)
		{
			int baseColor = theme.getColorByName("accent5");
			baseColor = 0xff000000 | baseColor;
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}
		else if (themeId%8==0)
		{
			int baseColor = theme.getColorByName("accent6");
			baseColor = 0xff000000 | baseColor;
			colorPalette[0] = ColorUtils.tint(-.30,baseColor);
			colorPalette[1] = ColorUtils.tint( .05,baseColor);
			colorPalette[2] = ColorUtils.tint( .30,baseColor);
			colorPalette[3] = ColorUtils.tint( .55,baseColor);
			colorPalette[4] = ColorUtils.tint( .73,baseColor);
			colorPalette[5] = ColorUtils.tint( .88,baseColor);
			
		}			
		
	}
	
	/**
	 * Index i picks entry i mod 6 and brightens it by i/6: 7 gives entry 1 plus 1 per channel, and
	 * 13 gives entry 1 plus 2. A negative i returns entry 0 unchanged.
	 */
	public int getPaletteColor(final int i)
	{
		int color = 0;
		
		if (i<0)
			color = colorPalette[0];
		else
		{
			int    j = i%colorPalette.length;
			int ext1 = i/colorPalette.length;
			color = colorPalette[j];
			if (ext1!=0)
				color = brightenColor(color,ext1);
		}
		
		return color;
	}
};
