/*
 * Routes tab-stop children to one shared TabStopHandler under key -200. When the element ends,
 * after all tab stops have been handled, it asks the state manager's current style, if it is an
 * OdtStyle, to refresh its properties; the inherited endElement is not called.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStateManager;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.HashMap;

public class TabStopsHandler extends MappedElementHandler
{
	public TabStopsHandler()
	{
		super("tab-stops");
		
		HashMap<String, MappedElementHandler> childElements = new HashMap<String, MappedElementHandler>();
		MappedElementHandler ep = null;

		ep = new TabStopHandler();
		childElements.put("tab-stop", ep);

		childHandlers.put(-200, childElements);
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler c)
	{
		OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
		OdtStateManager stateManager = writer.getStateManager();

		Style style = stateManager.getCurrentStyle();
		if (style instanceof OdtStyle)
		{
			OdtStyle odtStyle = (OdtStyle)style;
			odtStyle.refreshProperties();
		}
	}
}
