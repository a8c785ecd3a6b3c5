/*
 * Keeps one int per layout element in a HashMap, ignoring null keys on write and reading 0 for a
 * null or unmapped element.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutElement;
import java.util.HashMap;

public class BoxIntMap
{
	private HashMap<LayoutElement, Integer> valueByBox = new HashMap<LayoutElement, Integer>();
	
	/**
	 * A stored 0 and a missing entry read the same.
	 */
	public int getBoxValue(LayoutElement value) {
		int ret = 0;
		if(value != null) {
			Integer intValue = valueByBox.get(value);
			if(intValue != null) {
				ret = intValue.intValue();
			}
		}
		return ret;
	}
	
	public void setBoxValue(LayoutElement key, int intValue)
	{
		if(key != null)
		{
			Integer boxedIntValue = new Integer(intValue); 
			valueByBox.put(key, boxedIntValue);
		}
	}
}
