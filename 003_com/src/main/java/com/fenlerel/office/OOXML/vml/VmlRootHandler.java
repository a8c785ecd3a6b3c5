/*
 * Root parse state for the xml element; it registers a single child mapping, shape in namespace
 * 4001, to one ShapeHandler that reports to the given listener.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;

import java.util.HashMap;

public class VmlRootHandler extends MappedElementHandler {

	public VmlRootHandler(ShapeHandler.ShapeListener listener) {
		super("xml");
		HashMap<String, ParseState> children = new HashMap<String, ParseState>();
		children.put("shape", new ShapeHandler(listener));
		childrenByNamespace.put(4001, children);

	}

	@Override
	public Namespace createNamespace(BaseOoxmlHandler parser){ return null; }

}
