/*
 * Base SAX handler that keeps an int state per open element on a growable stack. Each start tag
 * raises depth and opens a fresh slot set to noState, subclasses set the current element's state
 * with setState or pushState, and currentState reads the enclosing element's state. End tags lower
 * depth and restore the state saved in the slot. It also records namespace prefix mappings and
 * uses them to turn attributes into style properties.
 */
package com.fenlerel.office.excel.ods;

import android.util.Log;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.excel.xlsx.BaseXmlParser;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class OdsBaseHandler extends BaseXmlParser {
	
	/**
	 * Slot depth+1 holds the state of the element open at depth. The stack starts with 10 slots
	 * and doubles as needed.
	 */
	private int[] stateStack;
	private Map<String, String> prefixes;
	
	protected int state;
	protected int depth;
	
	private static String TAG = OdsBaseHandler.class.getSimpleName();
	
	protected static int noState = -1;
	
	public OdsBaseHandler() {
		super();
		
		this.stateStack = new int[10];
		this.depth = -1;
		this.prefixes = new HashMap<String, String>();
	}
	
	protected void pushState(int newState) {
		growStateStack();
		setState(newState);
	}
	
	private void growStateStack() {
		// Doubles when the next slot would fall off the end; for example, 10 slots grow to 20 once
		// depth reaches 9.
		if (depth + 1 == stateStack.length) {
			int[] newStack = new int[stateStack.length * 2];
			System.arraycopy(stateStack, 0, newStack, 0, stateStack.length);
			stateStack = newStack;
		}
		
		// Each new element starts with noState until a subclass calls setState.
		this.state = noState;
		stateStack[depth + 1] = this.state; 
	}
	
	protected void setState(int newState) {
		this.state = newState;
		stateStack[depth + 1] = this.state;
	}
	
	private void popState() {
		if (depth + 1 >= 0) {
			this.state = stateStack[depth + 1];
		}
	}
	
	/**
	 * Slot depth belongs to the enclosing element, so this returns the state that element set. It
	 * returns noState only while depth is -1, before any element is open.
	 */
	protected int currentState() {
		return depth + 1 > 0 ? stateStack[depth] : noState;
	}
	
	@Override
	protected boolean handleStartTag(String uri, String localName, Attributes atts) {
		
		++depth;
		growStateStack();
		
		return super.handleStartTag(uri, localName, atts);
	}
	
	@Override
	protected boolean handleEndTag(String uri, String localName) {
		// Depth drops first, so popState reads the slot of the element that is current again and
		// restores the state it had set.
		--depth;
		popState();
		return super.handleEndTag(uri, localName);
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri) {
		
		prefixes.put(prefix, uri);
	}
	
	/**
	 * Returns the part before the last colon, so style:name gives style, and a name with no colon
	 * gives an empty prefix.
	 */
	public static String getPrefix(String value) {
		int index = value.lastIndexOf(':');
		String prefix =  index != -1 ? value.substring(0, index) : "";
		return prefix;
	}
	
	/**
	 * Each qualified name is resolved through the recorded prefixes to a namespace URI, then to an
	 * ID in OdsLoader.NAMESPACE_IDS, then to a StyleProperty by local name. Attributes that fail
	 * either lookup are logged and skipped, and the collected map is passed to setProperties once,
	 * even when empty.
	 */
	protected void applyStyleAttributes(PropertySet propertySet, Attributes atts) {
		Map<StyleProperty, String> attributes = new HashMap<StyleProperty, String>();
		
		int len = atts.getLength();
		for (int index = 0; index < len; ++index) {
			String name = atts.getQName(index);
			
			String prefixKey = getPrefix(name);
				
			String namespace = prefixes.get(prefixKey); 
			Integer namespaceId = OdsLoader.NAMESPACE_IDS.get(namespace);
			if (namespaceId == null) {
				Log.d(TAG, "namespace not defined: " + namespace + " attr = " + name);
				continue;
			}
			String localName = ParseState.getLocalName(name);
			
			StyleProperty property = StyleProperty.find(namespaceId, localName);
			if (property == null) {
				Log.d(TAG, "property not found: ns = " + namespace + " attribute = " + localName);
				continue;
			}
			attributes.put(property, atts.getValue(index));
			
		}
		
		propertySet.setProperties(attributes);
	}
}
