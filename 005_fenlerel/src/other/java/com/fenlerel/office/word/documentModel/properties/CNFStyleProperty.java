/*
 * Integer property read from a 12-character bit string, with one cached instance per value.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CNFStyleProperty extends IntProperty
{
	private static final long serialVersionUID = -8004863165717423944L;

	static SparseArray<CNFStyleProperty> cache = new SparseArray<CNFStyleProperty>();
	
	protected CNFStyleProperty(int value)
	{
		super(value);
	}
	
	public static CNFStyleProperty fromInt(int value)
	{
		// Repeated calls with the same value return the same cached object.
		CNFStyleProperty result = cache.get(value);
		
		if (result == null)
		{
			// Create the property 
			result = new CNFStyleProperty(value);
			
			// Cache it
			cache.put(value, result);
		}
		
		return result;
	}
	
	public static int parseBits(String bits)
	{
		int result = 0;
		
		if (bits.length() == 12)
		{
			// The first character lands in the highest bit, so "100000000000" gives 2048 and
			// "000000000001" gives 1; any other length gives -1.
			for (int i = 0; i < 12; ++i)
			{
				result <<= 1;
				if (bits.charAt(i) == '1')
					result |= 1;
			}
		}
		else
		{
			assert(false);
			
			result = -1;
		}
		
		return result;
	}
	
	public static String toBitString(int value)
	{
		char[] bitStringChars = new char[12];
		
		for (int i = 0; i < 12; ++i)
		{
			// Bit i goes to character 11 - i, so 5 becomes "000000000101" and bits above the
			// twelfth are dropped.
			int pos = 11 - i;
			char bit = (value >> i & 1) > 0 ? '1' : '0'; 
			
			bitStringChars[pos] = bit;
		}
		
		return new String(bitStringChars);
	}
}
