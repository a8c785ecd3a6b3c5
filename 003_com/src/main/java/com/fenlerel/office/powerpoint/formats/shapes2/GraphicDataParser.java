/*
 * Dispatches graphicData children by namespace key: oleObj under -1 goes to an OleObjectParser and
 * tbl under -1000 to a TableHandler, and both share the ShapeConverter passed in by the enclosing
 * graphic frame.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.handlers.TableHandler;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import java.util.HashMap;

/**
 * This parser is used to handle a:graphicData children
 *
 */
public class GraphicDataParser extends MappedElementHandler {

	public GraphicDataParser(ShapeConverter context) {
		super(-1000,"graphicData");
		
		
		HashMap<String, ParseState> childElements = new HashMap<String, ParseState>();
		childElements.put("oleObj", new OleObjectParser(context));
		namespaceChildren.put(-1, childElements);
		
		HashMap<String, ParseState> childElements2 = new HashMap<String, ParseState>();
		childElements2.put("tbl", new TableHandler(context));
		namespaceChildren.put(-1000, childElements2);
	}

}
