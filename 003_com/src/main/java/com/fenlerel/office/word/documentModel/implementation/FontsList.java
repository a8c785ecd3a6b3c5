/*
 * Holds the document's list of font property sets, looked up by font name: keyOf takes the name
 * from each entry's property 1700. addDefaultFonts adds a fixed set of nine fonts, each only when
 * its name is not already present. getFontNames returns every stored name in sorted order, and
 * getFontNameAt gives the name at a list index. Seven signature constants are built once in the
 * static block and are shared by all instances.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.util.NamedObjectsList;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty.FontSignature;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class FontsList extends NamedObjectsList
{
	/**
	 * Arial and Times New Roman are given identical arrays, and so are Calibri and Cambria; each
	 * constant is still a separate object.
	 */
	public static final FontSignature			ARIAL_SIGNATURE;
	public static final FontSignature			CALIBRI_SIGNATURE;
	public static final FontSignature			CAMBRIA_SIGNATURE;
	public static final FontSignature			COURIER_NEW_SIGNATURE;
	public static final FontSignature			TIMES_NEW_ROMAN_SIGNATURE;
	public static final FontSignature			TAHOMA_SIGNATURE;
	public static final FontSignature			VERDANA_SIGNATURE;

	static
	{
		ARIAL_SIGNATURE = new FontSignature(new int[] { 536881799, -2147483648, 8, 0 }, new int[] { 511, 0 });
		CALIBRI_SIGNATURE = new FontSignature(new int[4], new int[] { 159, 0 });
		CAMBRIA_SIGNATURE = new FontSignature(new int[4], new int[] { 159, 0 });
		COURIER_NEW_SIGNATURE = new FontSignature(new int[4], new int[] { 511, 0 });
		TIMES_NEW_ROMAN_SIGNATURE = new FontSignature(new int[] { 536881799, -2147483648, 8, 0 }, new int[] { 511, 0 });
		TAHOMA_SIGNATURE = new FontSignature(new int[] { 1627400839, -2147483648, 8, 0 }, new int[] { 511, 0 });
		VERDANA_SIGNATURE = new FontSignature(new int[4], new int[] { 415, 0 });
	}

	public FontsList()
	{
		super();
	}

	public FontsList(FontsList src, boolean[] usedObjects)
	{
		super(src, usedObjects);
	}

	/**
	 * Sorts in place in ascending String.compareTo order, which is case-sensitive and compares
	 * UTF-16 code units, so "Zeta" sorts before "arial".
	 */
	private void sortStrings(String[] strings)
	{
		class StringComparator implements Comparator<String>
		{
			@Override
			public int compare(String o1, String o2)
			{
				return o1.compareTo(o2);
			}

			@Override
			public boolean equals(Object obj)
			{
				// Any two StringComparator instances count as equal, since the comparator holds no
				// state.
				return obj != null && obj instanceof StringComparator;
			}
		}
		Arrays.sort(strings, new StringComparator());
	}

	public int addFontProperties(ElementProperties fontProperties)
	{
		// The return value comes straight from NamedObjectsList.addObject.
		return addObject(fontProperties);
	}

	/**
	 * Each font is checked by name before it is added, so a second call adds nothing and any
	 * existing entry with one of these names is kept as it is.
	 */
	public void addDefaultFonts()
	{
		if (indexOfFontName("Arial") == -1)
		{
			FontProperties fp = new FontProperties();
			// The name goes into property 1700 because getFontName reads it from there, and it
			// must match the string in the check above or later calls would add a duplicate.
			fp.setProperty(1700, new StringProperty("Arial"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(2));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(ARIAL_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Calibri") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Calibri"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(2));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(CALIBRI_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Cambria") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Cambria"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(1));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(CAMBRIA_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Courier New") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Courier New"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(3));
			fp.setProperty(1707, IntProperty.create(1));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(COURIER_NEW_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Times New Roman") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Times New Roman"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(1));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(TIMES_NEW_ROMAN_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Tahoma") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Tahoma"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(1));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(TAHOMA_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Verdana") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Verdana"));
			fp.setProperty(1701, BooleanProperty.trueValue);
			fp.setProperty(1702, IntProperty.create(1));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(0));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			fp.setProperty(1705, new FontSignatureProperty(VERDANA_SIGNATURE));
			addFontProperties(fp);
		}
		if (indexOfFontName("Symbol") == -1)
		{
			// Symbol and Wingdings differ from the fonts above: property 1701 is false, property
			// 1703 is 2, and no signature property 1705 is set.
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Symbol"));
			fp.setProperty(1701, BooleanProperty.falseValue);
			fp.setProperty(1702, IntProperty.create(1));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(2));
			fp.setProperty(1704, new PanoseProperty(new byte[10]));
			addFontProperties(fp);
		}
		if (indexOfFontName("Wingdings") == -1)
		{
			FontProperties fp = new FontProperties();
			fp.setProperty(1700, new StringProperty("Wingdings"));
			fp.setProperty(1701, BooleanProperty.falseValue);
			fp.setProperty(1702, IntProperty.create(0));
			fp.setProperty(1707, IntProperty.create(2));
			fp.setProperty(1703, IntProperty.create(2));
			// Every other default font gets ten zero bytes here; Wingdings is the only one given
			// its own byte values.
			fp.setProperty(1704, new PanoseProperty(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
			addFontProperties(fp);
		}
	}

	public String[] getFontNames()
	{
		// Unlike getFontName this has no fallback: an entry without property 1700 leaves nameSP
		// null, and the getValue call throws NullPointerException.
		String[] names = new String[_objects.size()];
		int i = 0;
		for (Iterator it = _objects.iterator(); it.hasNext();)
		{
			ElementProperties fp = (ElementProperties) it.next();
			StringProperty nameSP = (StringProperty) fp.getProperty(1700);
			names[i] = nameSP.getValue();
			i++;
		}
		// The array is sorted after it is filled, so its indices do not match the list indices
		// used by getFontNameAt or getFontProperties.
		sortStrings(names);
		return names;
	}

	protected String getFontName(ElementProperties fontProperties)
	{
		StringProperty sp = (StringProperty) fontProperties.getProperty(1700);
		// Every entry that has no name shares the key "Unknown Font", so lookups by key cannot
		// tell such entries apart.
		return sp != null ? sp.getValue() : "Unknown Font";
	}

	@Override
	protected String keyOf(Serializable obj)
	{
		return getFontName((ElementProperties) obj);
	}

	public int indexOfFontName(String fontName)
	{
		return indexOfKey(fontName);
	}

	public ElementProperties getFontProperties(int index)
	{
		return (ElementProperties) getObject(index);
	}

	public String getFontNameAt(int index)
	{
		ElementProperties fp = (ElementProperties) getObject(index);
		// When getObject yields null for the index, the name falls back to "Verdana", which is one
		// of the fonts that addDefaultFonts adds.
		if (fp == null)
			return "Verdana";
		StringProperty sp = (StringProperty) fp.getProperty(1700);
		// With assertions disabled, a missing name is not caught here, and the next line throws
		// NullPointerException.
		assert sp != null;
		return sp.getValue();
	}
}
