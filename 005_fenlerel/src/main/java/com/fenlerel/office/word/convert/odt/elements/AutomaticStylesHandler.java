/*
 * Routes the children of an automatic-styles element to style, page-layout, list-style and
 * date-style handlers, grouped in childHandlers under the keys -200, -600 and -1400. On start it
 * runs the base start processing and then tells the writer's state manager that automatic styles
 * begin, before any child element is handled.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.handlers.DateStyleHandler;
import com.fenlerel.office.odf.styles.handlers.ListStyleHandler;
import com.fenlerel.office.odf.styles.handlers.PageLayoutHandler;
import com.fenlerel.office.word.convert.odt.OdtWriterBase;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class AutomaticStylesHandler extends MappedElementHandler
{
	public AutomaticStylesHandler()
	{
		super("automatic-styles");

		HashMap elements = new HashMap();

		elements.put("style", new StyleHandler("style"));
		elements.put("page-layout", new PageLayoutHandler());

		childHandlers.put(-200, elements);

		// Each key gets its own map, so a fresh HashMap is needed here; reusing the first one
		// would put list-style under key -200 as well.
		elements = new HashMap();

		elements.put("list-style", new ListStyleHandler(1));

		childHandlers.put(-600, elements);

		elements = new HashMap();

		elements.put("date-style", new DateStyleHandler());

		childHandlers.put(-1400, elements);
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);

		((OdtWriterBase) context.getConsumer()).getStateManager().beginAutomaticStyles();
	}
}
