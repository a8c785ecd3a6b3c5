/*
 * Font signature value: four Unicode-subset words and two code-page words, kept in a nested
 * serializable holder. Equality compares all six ints position by position. The array-taking
 * constructor keeps the arrays it is given rather than copying them. isEqualTo and toString read
 * indexes 0 to 3 and 0 to 1, so shorter arrays throw ArrayIndexOutOfBoundsException.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public class FontSignatureProperty extends Property 
{
	private static final long serialVersionUID = -1997809997564564431L;
	
	public static class FontSignature implements Serializable
	{
		private static final long serialVersionUID = 6121327658173212169L;
		
		// UnicodeSubsetBitfield
		public int[] _fsUsb = new int[4]; 
		// CodePageBitfield
		public int[] _fsCsb = new int[2]; 
		
		public FontSignature() {
			
		}
		
		/**
		 * The arrays are stored as passed and need at least 4 and 2 entries.
		 */
		public FontSignature(int[] fsUsb, int[] fsCsb) {
			_fsUsb = fsUsb;
			_fsCsb = fsCsb;
		}
	}
	
	private FontSignature _value;
	
	
	public FontSignatureProperty(FontSignature value)
	{
		_value = value;
	}
	
	
	@Override
	public boolean isEqualTo(Property prop) {
		
		if (!(prop instanceof FontSignatureProperty))
			return false;
		
		// Entries beyond index 3 of _fsUsb and index 1 of _fsCsb are ignored.
		return ( _value._fsUsb[0] == ((FontSignatureProperty)prop)._value._fsUsb[0]
		         && _value._fsUsb[1] == ((FontSignatureProperty)prop)._value._fsUsb[1]
		         && _value._fsUsb[2] == ((FontSignatureProperty)prop)._value._fsUsb[2]
		         && _value._fsUsb[3] == ((FontSignatureProperty)prop)._value._fsUsb[3]
		         && _value._fsCsb[0] == ((FontSignatureProperty)prop)._value._fsCsb[0]  
		         && _value._fsCsb[1] == ((FontSignatureProperty)prop)._value._fsCsb[1]   
		       );
	
	}
	
	public FontSignature getFontSignature() {
		return _value;
	}
	
	
	@Override
	public String toString()
	{
		 // Numbers are joined with no separator: Unicode-subset words 1, 2, 3 and 4 print as
		 // "USB(1234)".
		 return "FontSignature( USB("+_value._fsUsb[0]+_value._fsUsb[1]+_value._fsUsb[2]+_value._fsUsb[3]+"), CSB("+_value._fsCsb[0]+_value._fsCsb[1]+"))";
	}

}
