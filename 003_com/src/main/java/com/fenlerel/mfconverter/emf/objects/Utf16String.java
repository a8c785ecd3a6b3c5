/*
 * Decodes text-record bytes as little-endian UTF-16, two bytes per character, when no string was
 * set; if the charset lookup fails it falls back to the platform default charset.
 */
package com.fenlerel.mfconverter.emf.objects;

import com.fenlerel.mfconverter.emf.objects.text.TextRecord2;

import java.io.UnsupportedEncodingException;

public class Utf16String extends TextRecord2
{
	@Override
	protected int getCharWidth()
	{
		return 2;
	}


	@Override
	public String getString()
	{
		if (super.getString() == null)
		{
			try
			{
				return new String(getData(), "UTF-16LE");
			}
			catch (UnsupportedEncodingException e)
			{
			}
			return new String(getData());
		}
		return super.getString();
	}
}
