/*
 * Streams XML text to an OutputStream through a character buffer that is encoded as UTF-8 and
 * written out once it reaches 1000 characters; flush writes the rest. A stack of Element2 entries
 * tracks open elements so endElement and endEmptyElement know which name and prefix to close, with
 * currentElement as its top. tagClosed records whether the latest start tag still lacks its ">":
 * startElement leaves it open so declareNamespace and the addAttribute methods can append to it,
 * and the next structural call writes the ">". Prefixes declared on an element stay mapped until
 * that element is popped, and escape prepares text for XML and for _xHHHH_ sequences.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class XmlWriter {
		
	/**
	 * Stack entry for one open element: the name and prefix needed for its end tag, plus the
	 * prefixes declared on it so popElement can unmap them.
	 */
	static class Element2 {
		
		protected String _name;
		protected String prefix;
		protected ArrayList<String> declaredPrefixes;
		
		protected Element2(String name, String prefix) {
			_name = name;
			this.prefix = prefix;
			declaredPrefixes = null;
		}
		
		protected void addPrefix(String prefixName) {
			if (prefixName != null) {
				if (declaredPrefixes == null) 
					declaredPrefixes = new ArrayList<String>();
				declaredPrefixes.add(prefixName);
			}
		}
		
		protected boolean hasPrefixes() {
			return declaredPrefixes != null;
		}
	}
	
	private ArrayList<Element2> elements = new ArrayList<Element2>();
	private Element2 currentElement = null;
	private OutputStream _out = null;
	private HashMap<String, String> prefixToUri = new HashMap<String, String>();
	private HashMap<String, String> uriToPrefix =  new HashMap<String, String>();
	/**
	 * True when no start tag is waiting for its ">"; attributes and namespace declarations are
	 * written only while it is false, text only while it is true.
	 */
	private boolean tagClosed = true;
	protected StringBuffer buffer = new StringBuffer(2000); 
	
	public XmlWriter(OutputStream out) {
		_out = out;
	}
	
	/**
	 * Writes only into a start tag still open from startElement, and returns whether anything was
	 * written. A non-empty prefix is recorded in both maps and on the current element, but a
	 * prefix already mapped writes nothing and returns false. A null or empty prefix writes a
	 * default xmlns declaration without recording it.
	 */
	public boolean declareNamespace(String uri, String prefix) {
		boolean result = false;
		if (currentElement != null && !tagClosed) {
			if (prefix != null && prefix.length() != 0) {
				if (!prefixToUri.containsKey(prefix)) {
					prefixToUri.put(prefix, uri);
					uriToPrefix.put(uri, prefix);
					currentElement.addPrefix(prefix);
					writeString("xmlns:" + prefix + "=\"" + uri + "\" ");
					result = true;
				}
			}
			else {
				writeString("xmlns=\"" + uri + "\" ");
				result = true;
			}
		}
		return result;		
	}
	
	/**
	 * The argument is looked up as a key of prefixToUri, which holds prefixes, so popElement
	 * passes prefixes here; the mapped value is then removed from uriToPrefix.
	 */
	public void removeNamespace(String uri) {
		if (uri != null) {
			if (prefixToUri.containsKey(uri)) {
				String prefix = prefixToUri.get(uri);
				prefixToUri.remove(uri);
				uriToPrefix.remove(prefix);
			}
		}
	}
	
	/**
	 * Leaves the tag open with a trailing space, the second argument being written as a prefix; a
	 * null name writes nothing but still closes any earlier open start tag.
	 */
	public void startElement(String name, String uri) {		
		closeStartTag();
		
		// don't close the start tag because we might need to write 
		// some namespace declarations
		if (name != null) {
			if (uri != null && uri.length() > 0)
				writeString("<" + uri + ":" + name + " ");
			else
				writeString("<" + name + " ");
			currentElement = new Element2(name, uri);
			elements.add(currentElement);
			tagClosed = false;
		}
	}
	
	/**
	 * Must run before any element is pushed; otherwise nothing is written and the assertion fails
	 * when assertions are enabled.
	 */
	public void writeStartDocument() {
		// JUST suppose version 1.0 and encoding UTF-8
		closeStartTag();
		if (elements.size() > 0) {
			// the declaration cannot be written once elements are open
			assert(false);
		}
		else {
			writeString("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			tagClosed = true;
		}
	}
	
	/**
	 * Writes a complete start tag, so no attributes or namespace declarations can follow, yet
	 * still pushes the element, which endElement must close.
	 */
	public void writeOpenElement(String name, String prefix) {
		
		closeStartTag();
		if (name != null) {
			if (prefix != null && prefix.length() > 0) {
				writeString("<" + prefix + ":" + name + ">");
			}
			else {
				writeString("<" + name + ">");				
			}
			currentElement = new Element2(name, prefix);
			elements.add(currentElement);
			tagClosed = true;
		}	
	}
	
	/**
	 * Self-closing and not pushed, so no matching end call is needed.
	 */
	public void writeEmptyElement(String name, String prefix) {
		
		closeStartTag();
		if (name != null) {
			if (prefix != null && prefix.length() > 0) {
				writeString("<" + prefix + ":" + name + "/>");
			}
			else {
				writeString("<" + name + "/>");				
			}
		}	
	}
	
	
	public void closeStartTag() {
		if (!tagClosed) {
			writeString(">");
			tagClosed = true;
		}
	}
	
	public void endElement() {
		
		// important to be called before block bellow
		closeStartTag();

		// we should close the current 
		if (currentElement != null) {
			// An element still open from startElement has just received ">", so it ends as an
			// explicit pair rather than "/>".
			if (currentElement.prefix != null && currentElement.prefix.length() > 0) {
				writeString("</" + currentElement.prefix + ":" + currentElement._name + ">");
			}
			else {
				writeString("</" + currentElement._name + ">");				
			}
			tagClosed = true;
						
			// pop entry from stack
			popElement();
		}
	}
	
	private void popElement() {
		int n = elements.size();
		if (n > 0) {
			// get the current element in order to get the prefixes
			Element2 myEl = currentElement;
		
			// remove the entry from the list
			elements.remove(n - 1);

			// remove namespace mappings	
			if (myEl.hasPrefixes()) {
				// Prefixes declared on this element go out of scope with it and become declarable
				// again.
				for (int i = 0, n2 = myEl.declaredPrefixes.size(); i < n2; i++) {
					removeNamespace(myEl.declaredPrefixes.get(i));
				}
			} 

			// advance the current element
			n -= 2;
			// The new top is at n-2: with three open elements, index 2 is removed and index 1
			// becomes current; with one, n becomes -1 and currentElement is null.
			if (n >= 0) {
				currentElement = elements.get(n);
			}
			else {
				currentElement = null;
			}			
		}		
	}
	
	/**
	 * Acts only while a start tag from startElement is open; otherwise nothing is written and the
	 * element stays on the stack.
	 */
	public void endEmptyElement() {		
		if (!tagClosed) {
			writeString("/>");
			tagClosed = true;
			
			// pop the element
			popElement();
		}
	}
	
	/**
	 * Writes name="value" plus a separating space, but only while a start tag is open;
	 * qualifiedName returns null otherwise.
	 */
	public void addAttribute(String name, String prefix, String value) {
		String attrName = qualifiedName(name, prefix);
		if (attrName != null) {
			writeString(attrName + "=\"" + value + "\" ");	
		}
	}

	public void addAttribute2(String name, String prefix, long value) {
		String attrName = qualifiedName(name, prefix);
		if (attrName != null) {
			writeString(attrName + "=\"" + value + "\" ");	
		}
	}
	
	public void addAttribute3(String name, String prefix, double value) {
		String attrName = qualifiedName(name, prefix);
		if (attrName != null) {
			writeString(attrName + "=\"" + value + "\" ");	
		}
	}	
	
	/**
	 * Returns null when the start tag is already closed or the name is null or empty; otherwise
	 * "prefix:name" when a prefix is given, or the bare name.
	 */
	private String qualifiedName(String name, String prefix) {
		if (tagClosed) {
			assert(!tagClosed);
			name = null;
		} else if (name == null || name.length() <= 0) {
			name = null;
		} else if (prefix != null && prefix.length() > 0) {
			name = prefix + ':' + name;
		}
		return name;		
	}
	
	/**
	 * Text is dropped unless an element is current and its start tag is closed, so after
	 * startElement the caller must call closeStartTag first.
	 */
	public void writeEscapedText(String text) {
		if (tagClosed && currentElement != null)
			writeString(escape(text)); 
	}

	public void writeRawText(String text) {
		if (tagClosed && currentElement != null)
			writeString(text); 
	}	

	public void writeLong(long value) {
		if (tagClosed && currentElement != null)
			writeString(String.valueOf(value));		
	}
		
	public void writeDouble(double value) {
		if (tagClosed && currentElement != null)
			writeString(String.valueOf(value));		
	}
		
	/**
	 * Once the buffer holds 1000 or more characters, all of it is encoded and written, then
	 * emptied. An IOException is rethrown unchecked through sneakyThrow.
	 */
	private void writeString(String val) {
		byte[] bytes;
		try {
			if (val != null) {
				buffer.append(val);
				if (buffer.length() >= 1000) {			
					bytes = buffer.toString().getBytes("UTF-8");
					if (bytes.length > 0) {
						_out.write(bytes);
						buffer.setLength(0);
					}
					else {
						buffer.setLength(0);
					}
				}
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Drops buffered text not yet written; the element stack and namespace maps are unchanged.
	 */
	public void reset() {
		buffer.setLength(0);		
	}
	
	/**
	 * Must be called at the end or the tail of the document stays buffered; the stream itself is
	 * not flushed here.
	 */
	public void flush() {
		byte[] bytes;
		try {
			if (buffer.length() > 0) { 
				bytes = buffer.toString().getBytes("UTF-8");
				if (bytes.length > 0) {
					_out.write(bytes);
					buffer.setLength(0);
				}
				else {
					buffer.setLength(0);
				}
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}		
	}	

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked at runtime, so the checked exception is thrown as it is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	private static boolean isHexDigit(char c) {
		return (('0' <= c && c <= '9') || ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f'));
	}
	
	private static final String ESCAPE_SEQUENCE = "_x005F_";
	
	// Determine whether escape sequence is needed to keep the text unchanged after parsing
	public static boolean isEscapeSequenceAt(String str, int i) {
		boolean result = false;
		// Needs seven characters from i, lowercase "x" at i+1, hex digits at i+2 to i+5 and "_" at
		// i+6; the character at i is not checked, as callers pass an underscore's index. Example:
		// "_x0041_" at i=0 gives true, "_X0041_" false.
		if (str.length() >= i + ESCAPE_SEQUENCE.length() && str.charAt(i + 1) == 'x') {
			// "This character consists of an underscore character, the character x, four hexadecimal digits, and another underscore character"
			// We do not check for a case than only 4 but not exactly 4 digits follows.
			
			// check for four hexadecimal digits
			boolean ok = true;
			for (int j = i + 2, n = i + 6; j != n; ++j) {
				// this condition is true only if there is no 4 digits after "_x" (n-i) chars
				if (!isHexDigit(str.charAt(j))) {
					ok = false;
					break;
				}
			}
			if (ok) {
				// the four digits must be succeeded by '_'
				if (str.charAt(i + ESCAPE_SEQUENCE.length()-1) == '_') {
					result = true;
				}
			}
		} 
		return result;
	}
	
	public String escape(String str) {		
		
		// Escapes XML special characters; control characters other than tab and
		// newline are written as _xHHHH_ sequences.
			
		if (str != null) {
			// Created only when something changes, so input needing no escapes is returned as the
			// same string; prevPos marks the start of the unchanged run not yet copied.
			StringBuilder sb = null;
			int prevPos = 0;
			for (int i = 0, n = str.length(); i != n; ++i) {
				char ch = str.charAt(i);
				switch (ch) {
				case '<':
				case '\'':
				case '"':
				case '>':
				case '&':
					if (sb == null)
						sb = new StringBuilder();
					if (prevPos < i)
						sb.append(str, prevPos, i);
					prevPos = i + 1;
				// The five special characters fall through here after copying the pending run, and
				// the inner switch appends their entity. An underscore is replaced only when it
				// starts a sequence: "_x0041_" becomes "_x005F_x0041_", keeping the text unchanged
				// after parsing.
				case '_': // do a bit different technique with '_'
					switch (ch) {
					case '<':
						sb.append("&lt;");
						break;
						
					case '\'':
						sb.append("&apos;");
						break;

					case '"':
						sb.append("&quot;");
						break;

					case '>':
						sb.append("&gt;");
						break;

					case '&':
						sb.append("&amp;");
						break;
										
					default:
						if (isEscapeSequenceAt(str, i)) {
							if (sb == null)
								sb = new StringBuilder();
							if (prevPos < i)
								sb.append(str, prevPos, i);
							prevPos = i + 1;
							sb.append(ESCAPE_SEQUENCE);
						}
					}
					continue;
					
				default:
					// Other characters from 0x20 up extend the pending run. Control characters are
					// cut out; tab and newline are re-appended, the rest become lowercase hex
					// sequences, e.g. 0x1F gives "_x001f_".
					if (ch < 0x20) {
						if (sb == null)
							sb = new StringBuilder();
						if (prevPos < i)
							sb.append(str, prevPos, i);
						prevPos = i + 1;
						if (ch == 9 || ch == 0xA) {
							sb.append(ch);
						} else {
							sb.append("_x");
							String xxxx = Integer.toHexString((int) ch);
							switch (xxxx.length()) {
							case 1: sb.append("000"); sb.append(xxxx); break; 
							case 2: sb.append("00"); sb.append(xxxx); break;
							case 3: sb.append("0"); sb.append(xxxx); break;
							default: sb.append("FFFF"); break;
							}
							sb.append("_");
						}
					}
					continue;
				}
			}
			if (sb != null) {
				if (prevPos < str.length()) {
					sb.append(str, prevPos, str.length());
				}
				str = sb.toString();
			}
		}
		return str;
	}
	
}
