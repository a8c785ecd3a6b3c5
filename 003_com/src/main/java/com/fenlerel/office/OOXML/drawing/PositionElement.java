package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ParseState;

/**
 * Element rule bound to namespace id -1001, the same id VerticalPositionHandler matches its children
 * against.
 */
public class PositionElement extends ElementRule{

	public PositionElement(String qname, ParseState owner, boolean onceOnly){
		super(-1001, qname, owner, onceOnly);
	}

	public PositionElement(String qname){
		super(-1001, qname);
	}

}
