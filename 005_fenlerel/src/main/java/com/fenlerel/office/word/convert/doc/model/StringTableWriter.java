/*
 * Writes a fixed sequence of 18 length-prefixed strings after a three-word header and returns the
 * byte count written. Three of the slots come from document properties 600, 601 and 602, and the
 * rest are empty.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.io.IOException;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.olewriter.OLEOutputStream2;

public class StringTableWriter
{
	public static int writeAssociatedStrings(OLEOutputStream2 stream, DocumentModel srcDoc) throws IOException
	{
		// extended header: fExtChar = 0xffff, cbExtra and a reserved word
		stream.writeShort((short) -1);// fExtChar
		stream.writeShort((short) 18);  // cbExtra
		stream.writeShort((short) 0);  // reserved, always zero

		// The three header shorts count six bytes.
		int size = 6;
		StringProperty prop = null;

		size += writeString(stream, "");
		size += writeString(stream, "");
		
		ElementProperties props = srcDoc.getDocumentProperties();
		// Without document properties every slot is written empty, which gives 6 + 18 × 2 = 42
		// bytes.
		if(props != null)
		{
			prop = (StringProperty) props.getPropertyIfSet(600);
		}
		if (prop != null)
		{
			size += writeString(stream, prop.getValue());
		}
		else
		{
			size += writeString(stream, "");
		}

		if(props != null)
		{
			// Each lookup reassigns prop, so a missing key writes an empty string rather than the
			// previous slot's value.
			prop = (StringProperty) props.getPropertyIfSet(601);
		}
		else
		{
			prop = null;
		}
		if (prop != null)
		{
			size += writeString(stream, prop.getValue());
		}
		else
		{
			size += writeString(stream, "");
		}

		size += writeString(stream, "");
		size += writeString(stream, "");

		if(props != null)
		{
			prop = (StringProperty) props.getPropertyIfSet(602);
		}
		else
		{
			prop = null;
		}
		if (prop != null)
		{
			size += writeString(stream, prop.getValue());
		}
		else
		{
			size += writeString(stream, "");
		}

		if(props != null)
		{
			prop = (StringProperty) props.getPropertyIfSet(602);
		}
		else
		{
			prop = null;
		}
		if (prop != null)
		{
			size += writeString(stream, prop.getValue());
		}
		else
		{
			size += writeString(stream, "");
		}

		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");
		size += writeString(stream, "");

		return size;
	}

	/**
	 * Writes a 16-bit character count, then each character. The returned size assumes two bytes
	 * per character plus the count, so "abc" counts 8 bytes.
	 */
	private static int writeString(OLEOutputStream2 stream, String value) throws IOException
	{
		assert(value != null);
		stream.writeShort((short) value.length());
		for(int i = 0; i < value.length(); ++i)
		{
			stream.writeChar(value.charAt(i));
		}
		return (value.length() + 1) * 2;
	}

}
