/*
 * Collects font attributes for a style and writes them into a workbook as a font record attached
 * to xf. Each protected setter marks the attribute it changed with a bit in changeFlags: 1 size, 2
 * family, 4 bold, 8 italic, 16 underline, 32 strikeout, 64 charset. writeFont and applyToStyle
 * copy only the flagged attributes, except that writeFont writes every attribute when al.a(xf, wb)
 * returns null. A non-null font name is applied in every case.
 */
package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.x;

class FontStyle
{
	protected double fontSize;
	protected EFontFamily fontFamily;
	protected String fontName;
	protected boolean bold;
	protected boolean italic;	
	protected byte underline;
	protected boolean strikeout;
	protected byte changeFlags;
	protected short charset;	
	
	public FontStyle()
	{
		super();
		
		fontSize    = 11.0;
		fontFamily  = EFontFamily.ENotSet;
		fontName    = null;
		bold        = false;
		italic      = false;	
		underline   = 0;
		strikeout   = false;
		changeFlags = 0;
		// Constructor values carry no change flags, so they reach a record only on writeFont's
		// fd==null path.
		charset     = 8;
	}	
	protected void setFontFamily(EFontFamily value)
	{
		fontFamily  = value;
		changeFlags|= 2;
	}
	public void writeFont(an wb,g xf)
	{
		assert(xf!=null);
		assert(wb!=null);
		
		boolean isAppend = false;
		// When wb.bml() returns 4, the changes are also applied to wb.dK(0), and the record is
		// added with wb.c instead of wb.i.
		if (wb.bml()==4)
		{
			applyToStyle(wb.dK((short)0));
			isAppend = true;
		}
		
		FontRecord fontrec = new FontRecord();
		
		x fd   = al.a(xf, wb);
		if (fd!=null)
		{
		   // The new record starts as a copy of fd's record, so attributes without a flag keep its
		   // values.
		   FontRecord fr = fd.bkN(); 
		   if (fr!=null)
			   fontrec.d(fr);
		}
		
		if (fontName!=null)
		{
			fontrec.kq (fontName);
			fontrec.H((byte)fontName.length());
		}
		else if (fd==null)
		{
			fontrec.kq ("Arial");
			fontrec.H((byte)"Arial".length());		
		}
		
		// fontSize times 20, truncated: 11.0 gives 220 and 10.5 gives 210.
		short fontHeight = (short)(int)(fontSize*20.0);
		if ((changeFlags&1)!=0)
			fontrec.bS(fontHeight);
	    else if (fd==null)
			fontrec.bS(fontHeight);		
		
		if ((changeFlags&8)!=0)
			fontrec.fr(italic);
	    else if (fd==null)
	    	fontrec.fr(italic);			
		
		if ((changeFlags&16)!=0)
			fontrec.G(underline);
		else if (fd==null)
	        fontrec.G(underline);		
		
		// Bold maps to weight 700 and regular to 400.
		short boldWeight = !bold?(short)400:(short)700;
		if ((changeFlags&4)!=0)
			fontrec.bV(boldWeight);
		else if (fd==null)
		    fontrec.bV(boldWeight);		
		
		if ((changeFlags&32)!=0)
			fontrec.gd(strikeout);
		else if (fd==null)
			fontrec.gd(strikeout);		
		
		if ((changeFlags&64)!=0)
			fontrec.bU(charset);
		else if (fd==null)
		    fontrec.bU(charset);
	
		// The id returned by whichever add call ran is passed to wb.dK, and that result is passed
		// to xf.c.
		int id = isAppend?wb.c(fontrec):wb.i(fontrec);
		
		xf.c(wb.dK((short)id));
	}	
	
	public void applyToStyle(x font)
	{
		if (font!=null)
		{
			
			if (fontName!=null)
				font.kq (fontName);
			
			short fontHeight = (short)(int)(fontSize*20.0);
			if ((changeFlags&1)!=0)
				font.bS (fontHeight);
			
			if ((changeFlags&8)!=0)
				font.fr (italic);
			
			if ((changeFlags&16)!=0)
				font.G (underline);
			
			short boldWeight = !bold?(short)400:(short)700;
			if ((changeFlags&4)!=0)
				font.dD(boldWeight);
			
			if ((changeFlags&32)!=0)
				font.gd(strikeout);
			
			if ((changeFlags&64)!=0)
				font.dC(charset);			
		}
	}
	
	protected void setBold(boolean value)
	{
		bold        = value;
		changeFlags|= 4;
	}
	
	protected void setItalic(boolean value)
	{
		italic      = value;
		changeFlags|= 8;
	}

	protected void setStrikeout(boolean value)
	{
		strikeout   = value;
		changeFlags|= 32;
	}	
	
	protected void setUnderline(byte value)
	{
		underline   = value;
		changeFlags|= 16;
	}

	public void setFontName(String value)
	{
		// Sets no change flag, so a non-null name is always written, both in writeFont and in
		// applyToStyle.
		fontName = null;
		
		if (value!=null)
			fontName = value;
	}	
	
	protected void setFontSize(double value)
	{
		fontSize    = value;
		changeFlags|= 1;
	}	
	
	protected void setCharset(short value)
	{
		charset    = value;
		changeFlags|= 64;
	}		
};
