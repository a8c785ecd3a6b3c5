package com.fenlerel.office.word.convert.docx.parsing;

import com.fenlerel.office.util.DebugFlags;

public class NumberParser
{
	// Returns the fallback when the value is not a valid integer
	public static int parse(String value, int fallback)
	{
		try
		{
			Integer result = Integer.valueOf(value);
			return result.intValue();
		}
		catch (Exception e)
		{
			if (DebugFlags.DEBUG) {
				e.printStackTrace();
			}
			// With assertions enabled, a bad value raises AssertionError instead of returning the
			// fallback.
			assert (false);
			return fallback;
		}
	}
}
