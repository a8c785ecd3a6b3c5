/*
 * Collects the text of each si entry in a shared strings part into a list kept in document order,
 * which getString serves by position. parseState steers both tag handlers: 0 outside an entry, 1
 * inside si, 2 inside a run r, 3 inside a phonetic rPh block. Text is gathered only while a t
 * element has set collectingText. As a result, t inside si or r counts, while t inside rPh is
 * skipped. When si closes, textBuffer is stored and then cleared.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SharedStringsParser extends BaseXmlParser {
	
	protected String sharedStringsPath;
	protected ArrayList<String> strings;
	protected int parseState;
	
	public SharedStringsParser(String path) {
		sharedStringsPath = path;
		strings = null;
		parseState = 0;
	}
	
	@Override
    protected boolean openSource() {        
        return ((zipStream == null) || (sharedStringsPath == null)) ? false: zipStream.openEntry(sharedStringsPath);
    }

	@Override
	protected boolean handleStartTag(String uri, String localName, Attributes attributes) {
        boolean retVal = true;
        if (2 == parseState) {
        	retVal = startRunText(uri, localName, attributes);
        } else if (3 == parseState) {
        	retVal = skipPhoneticStart(uri, localName, attributes);
        } else if	(1 == parseState) {
        	retVal = startSiChild(uri, localName, attributes);
        } else if (localName.compareTo("si") == 0) {
        	parseState = 1;
        }
        return retVal;
	}
	
	@Override
	protected boolean handleEndTag(String uri, String localName) {
		boolean retVal = true;
		if (2 == parseState) {
			retVal = endRunElement(uri, localName);
		} else if (3 == parseState) {
			retVal = endPhoneticElement(uri, localName);
		} else if (1 == parseState) {
			retVal = endSiChild(uri, localName);
		}
		return retVal;
	}
	
	protected boolean skipPhoneticStart(String uri, String localName,
			Attributes attributes) {
		return true;
	}
	
	/**
	 * Only the closing rPh leaves state 3. The t elements inside it never set collectingText, so
	 * their text stays out of the entry.
	 */
	protected boolean endPhoneticElement(String uri, String localName) {
		if (localName.compareTo("rPh") == 0) {
			parseState = 1;
		}
		return true;
	}
	
	protected boolean startRunText(String uri, String localName,
			Attributes attributes) {		
		if (localName.compareTo("t") == 0) {
			this.collectingText = true;
		}
		return true;
	}
	
	/**
	 * Closing r returns to state 1 without resetting the buffer, so the text of several runs
	 * accumulates into one entry.
	 */
	protected boolean endRunElement(String uri, String localName) {
		if (localName.compareTo("r") == 0) {
			parseState = 1;
		} else if (localName.compareTo("t") == 0) {
			this.collectingText = false;
		}
		return true;
	}
	
	protected boolean startSiChild(String uri, String localName,
			Attributes attributes) {
		if (localName.compareTo("t") == 0) {
			this.collectingText = true;
		} else if (localName.compareTo("r") == 0) {
			parseState = 2;
		} else if (localName.compareTo("rPh") == 0) {
			parseState = 3;
		}
		return true;
	}
	
	protected boolean endSiChild(String uri, String localName) {
		if (localName.compareTo("si") == 0) {
			parseState = 0;
			// The buffer is read before resetText, so the stored entry keeps its text and the next
			// si starts empty.
			addString(textBuffer);
			resetText();
		} else if (localName.compareTo("t") == 0) {
			this.collectingText = false;
		}
		return true;
	}
	
	protected void addString(String s) {
		if (strings == null) {
			strings = new ArrayList<String>();
		}
		strings.add(s);
	}
	
	/**
	 * Out-of-range positions, and a part with no si entries at all, return an empty string instead
	 * of throwing; with three entries, pos 3 or -1 both give an empty string.
	 */
	public String getString(int pos) {
		if (strings == null) {
			return "";
		}
		if ((pos >= strings.size()) || (pos < 0)) {
			return "";
		}
		return strings.get(pos);
		
	}
}
