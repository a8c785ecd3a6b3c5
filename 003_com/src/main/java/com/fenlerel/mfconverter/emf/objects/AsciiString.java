/*
 * Decodes a text record's bytes as US-ASCII, one byte per character, whenever no string was stored
 * through setString; the decoded result is rebuilt on each call, not kept.
 */
package com.fenlerel.mfconverter.emf.objects;

import com.fenlerel.mfconverter.emf.objects.text.TextRecord2;

import java.io.UnsupportedEncodingException;

public class AsciiString extends TextRecord2
{
	@Override
	protected int getCharWidth()
	{
		return 1;
	}


	@Override
	public String getString()
	{
		if (super.getString() == null)
		{
			try
			{
				return new String(getData(), "US-ASCII");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return super.getString();
	}
}
