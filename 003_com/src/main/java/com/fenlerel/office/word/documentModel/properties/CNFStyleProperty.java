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

	/*
	 * Parses a 12-bit binary string into an integer
	 */
	public static int parseBits(String str)
	{
		// Reads the string most significant bit first. For example, "000000000101" gives 5.
		int n = 12;
		int res = 0;
		
		if (str.length() == 12)
		{
			for (int i = 0; i < n; ++i)
			{
				res <<= 1;
				
				// Any character other than '1' counts as 0.
				if (str.charAt(i) == '1')
					res |= 1;
			}
		}
		else
		{
			assert false;
			
			// A length other than 12 gives -1 when assertions are off.
			res = -1;
		}
		
		return res;
	}
	
	/**
	 * Returns one shared instance per value, created on first request.
	 */
	public static CNFStyleProperty intern(int val)
	{
		CNFStyleProperty res = cache.get(val);
		
		if (res == null)
		{
			res = new CNFStyleProperty(val);
			cache.put(val, res);
		}
		
		return res;
	}
	
	/*
	 * 12-bit binary string representation of an integer that fits into the 12 least significant bits
	 * (higher bits are ignored)
	 */
	public static String toBitString(int val)
	{
		char[] chars = new char[12];
		
		for (int i = 0; i < 12; ++i)
			chars[11 - i] = ((val >> i) & 1) > 0 ? '1' : '0'; 
		
		return new String(chars);
	}	
}
