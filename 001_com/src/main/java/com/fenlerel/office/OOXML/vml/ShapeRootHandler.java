/*
 * Root handler for a VML part's xml element that routes each shape element in the VML namespace to
 * a ShapeElementHandler reporting to the given listener.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ParseResult;

import java.util.HashMap;

public class ShapeRootHandler extends MappedElementHandler
{
	public ShapeRootHandler(ShapeElementHandler.ShapeListener l)
	{
		super("xml");

		HashMap localNames = new HashMap<>();

		localNames.put("shape", new ShapeElementHandler(l));

		namespaceHandlers.put(4001, localNames); // use the VML namespace
	}

	public ParseResult createResult(BaseOoxmlHandler context)
	{
		// No result object is produced; what is read reaches the caller only through the listener.
		return null;
	}
}
