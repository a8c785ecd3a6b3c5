/*
 * Property wrapping a font signature made of four USB integers and two CSB integers, compared
 * field by field.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public class FontSignatureProperty extends Property
{
	private static final long serialVersionUID = -1997809997564564431L;

	private FontSignature _value;

	public FontSignatureProperty(FontSignature value)
	{
		this._value = value;
	}

	public FontSignature getSignature()
	{
		return _value;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		if (!(property instanceof FontSignatureProperty)) 
			return false;
		
		// Only indexes 0 to 3 of _fsUsb and 0 to 1 of _fsCsb are compared, so longer arrays can
		// differ beyond those entries and still match.
		return _value._fsUsb[0] == ((FontSignatureProperty)property)._value._fsUsb[0]
	        && _value._fsUsb[1] == ((FontSignatureProperty)property)._value._fsUsb[1]
     	    && _value._fsUsb[2] == ((FontSignatureProperty)property)._value._fsUsb[2]
       	    && _value._fsUsb[3] == ((FontSignatureProperty)property)._value._fsUsb[3]
       	 	&& _value._fsCsb[0] == ((FontSignatureProperty)property)._value._fsCsb[0]
       	 	&& _value._fsCsb[1] == ((FontSignatureProperty)property)._value._fsCsb[1];
	}
	
	@Override
	public String toString()
	{
		return "FontSignature" +
			"( USB(" + this._value._fsUsb[0] + this._value._fsUsb[1] + this._value._fsUsb[2] + this._value._fsUsb[3] + ")" +
			", CSB(" + this._value._fsCsb[0] + this._value._fsCsb[1] + 
			"))";
	}	

	public static class FontSignature
	 	implements Serializable
	{
		private static final long serialVersionUID = 6121327658173212169L;

		/**
		 * Defaults to four zeros, the number of entries isEqualTo and toString read.
		 */
		public int[] _fsUsb = new int[4];
		
		public int[] _fsCsb = new int[2];

		public FontSignature()
		{
		}

		public FontSignature(int[] fsUsb, int[] fsCsb)
		{
			// The given arrays are stored as is, so the caller's later changes show here;
			// isEqualTo and toString need at least four and two entries.
			_fsUsb = fsUsb;
			_fsCsb = fsCsb;
		}
	}
}
