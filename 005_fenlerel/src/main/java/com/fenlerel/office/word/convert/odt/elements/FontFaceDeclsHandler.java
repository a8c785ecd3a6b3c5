/*
 * Handles a font-face-decls element whose only mapped child is font-face. One FontFaceHandler
 * instance, shared by all such children, handles them and is grouped under key -200.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;

import java.util.HashMap;

public class FontFaceDeclsHandler extends MappedElementHandler
{
	public FontFaceDeclsHandler()
	{
		super("font-face-decls");

		HashMap<String, MappedElementHandler> childElements = new HashMap<String, MappedElementHandler>();
		MappedElementHandler ep = null;

		ep = new FontFaceHandler();
		childElements.put("font-face", ep);
		
		childHandlers.put(-200, childElements);
	}
}
