/*
 * Maps the leading keyword of a Word field code to a numeric field type. A static table, filled
 * once when the class loads and only read afterwards, holds the keyword-to-type pairs.
 * getFieldType skips leading whitespace, takes the text up to the next whitespace as the keyword
 * and looks it up exactly, case included. An unknown keyword, or an empty or blank code, gives
 * type 1.
 */
package com.fenlerel.office.word.convert.doc;

import java.util.HashMap;

public class FieldCodes
{
	/**
	 * Every value here is below 128, so byteValue in getFieldType returns it unchanged; a value
	 * above 127 would come back negative.
	 */
	static private HashMap<String, Integer> fieldCodes;
	
	static
	{
		fieldCodes = new HashMap<String, Integer>();
		fieldCodes.put("REF", 3);
		fieldCodes.put("FTNREF", 5);
		fieldCodes.put("SET", 6);
		fieldCodes.put("IF", 7);
		fieldCodes.put("INDEX", 8);
		fieldCodes.put("STYLEREF", 10);
		fieldCodes.put("SEQ", 12);
		fieldCodes.put("TOC", 13);
		fieldCodes.put("INFO", 14);
		fieldCodes.put("TITLE", 15);
		fieldCodes.put("SUBJECT", 16);
		fieldCodes.put("AUTHOR", 17);
		fieldCodes.put("KEYWORDS", 18);
		fieldCodes.put("COMMENTS", 19);
		fieldCodes.put("LASTSAVEDBY", 20);
		fieldCodes.put("CREATEDATE", 21);
		fieldCodes.put("SAVEDATE", 22);
		fieldCodes.put("PRINTDATE", 23);
		fieldCodes.put("REVNUM", 24);
		fieldCodes.put("EDITTIME", 25);
		fieldCodes.put("NUMPAGES", 26);
		fieldCodes.put("NUMWORDS", 27);
		fieldCodes.put("NUMCHARS", 28);
		fieldCodes.put("FILENAME", 29); 
		fieldCodes.put("TEMPLATE", 30);
		fieldCodes.put("DATE", 31);
		fieldCodes.put("TIME", 32);
		fieldCodes.put("PAGE", 33);
		// Keyed by the bare equals sign, so it matches only when whitespace or the end follows: "=
		// 2+3" gives 34, but "=2+3" gives 1.
		fieldCodes.put("=", 34);
		fieldCodes.put("QUOTE", 35);
		fieldCodes.put("INCLUDE", 36);
		fieldCodes.put("PAGEREF", 37);
		fieldCodes.put("ASK", 38);
		fieldCodes.put("FILLIN", 39);
		fieldCodes.put("DATA", 40);
		fieldCodes.put("NEXT", 41);
		fieldCodes.put("NEXTIF", 42);
		fieldCodes.put("SKIPIF", 43);
		fieldCodes.put("MERGEREC", 44);
		fieldCodes.put("DDE", 45);
		fieldCodes.put("DDEAUTO", 46);
		fieldCodes.put("GLOSSARY", 47);
		fieldCodes.put("PRINT", 48);
		fieldCodes.put("EQ", 49);
		fieldCodes.put("GOTOBUTTON", 50);
		fieldCodes.put("MACROBUTTON", 51);
		fieldCodes.put("AUTONUMOUT", 52);
		fieldCodes.put("AUTONUMLGL", 53);
		fieldCodes.put("AUTONUM", 54);
		fieldCodes.put("IMPORT", 55);
		fieldCodes.put("LINK", 56);
		fieldCodes.put("SYMBOL", 57);
		fieldCodes.put("EMBED", 58);
		fieldCodes.put("MERGEFIELD", 59);
		fieldCodes.put("USERNAME", 60);
		fieldCodes.put("USERINITIALS", 61);
		fieldCodes.put("USERADDRESS", 62);
		fieldCodes.put("BARCODE", 63);
		fieldCodes.put("DOCVARIABLE", 64);
		fieldCodes.put("SECTION", 65);
		fieldCodes.put("SECTIONPAGES", 66);
		fieldCodes.put("INCLUDEPICTURE", 67);
		fieldCodes.put("INCLUDETEXT", 68);
		fieldCodes.put("FILESIZE", 69);
		fieldCodes.put("FORMTEXT", 70);
		fieldCodes.put("FORMCHECKBOX", 71);
		fieldCodes.put("NOTEREF", 72);
		fieldCodes.put("TOA", 73);
		fieldCodes.put("MERGESEQ", 75);
		fieldCodes.put("AUTOTEXT", 79);
		fieldCodes.put("COMPARE", 80);
		fieldCodes.put("ADDIN", 81);
		fieldCodes.put("FORMDROPDOWN", 83);
		fieldCodes.put("ADVANCE", 84);
		fieldCodes.put("DOCPROPERTY", 85);
		fieldCodes.put("CONTROL", 87);
		fieldCodes.put("HYPERLINK", 88);
		fieldCodes.put("AUTOTEXTLIST", 89);
		fieldCodes.put("LISTNUM", 90);
		fieldCodes.put("HTMLCONTROL", 91);
		fieldCodes.put("BIDIOUTLINE", 92);
		fieldCodes.put("ADDRESSBLOCK", 93);
		fieldCodes.put("GREETINGLINE", 94);
		fieldCodes.put("SHAPE", 95);
	}
	
	static public byte getFieldType(final String code)
	{	
		// Callers must pass non-null; with assertions off, a null code fails at code.length() with
		// a NullPointerException.
		assert code != null;
		
    	int nCodeBegin = 0;
    	int nCodeEnd = 0;
    	// Skip the space characters
    	for (; nCodeBegin < code.length(); ++nCodeBegin)
    	{
    		if (!Character.isWhitespace(code.charAt(nCodeBegin)))
    			break;
    	}
    	// Empty or whitespace-only code
    	if (nCodeBegin >= code.length())
    	{
    		return 1;
    	}
    	// Get the code word
    	for (nCodeEnd = nCodeBegin + 1; nCodeEnd < code.length(); ++nCodeEnd)
    	{
    		// Starting one past nCodeBegin is fine since that character is known to be
    		// non-whitespace; with no whitespace after it, nCodeEnd stops at code.length().
    		if (Character.isWhitespace(code.charAt(nCodeEnd)))
    		{
    			break;
    		}
    	}
    	String field = code.substring(nCodeBegin, nCodeEnd);
    	// For "  PAGEREF bm1", nCodeBegin is 2, nCodeEnd is 9, the keyword is "PAGEREF" and the
    	// result is 37; "pageref" finds nothing and gives 1.
    	Integer value = fieldCodes.get(field);
    	if (value != null)
    	{
    		return value.byteValue();
    	}
    	else
    	{
    		return 1; // Default field type for unknown codes
    	}
	}
	
}
