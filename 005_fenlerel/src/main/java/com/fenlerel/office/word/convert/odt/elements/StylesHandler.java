/*
 * Routes the children of a styles element to their handlers, grouped in childHandlers by key.
 * Default and named styles go under -200, list styles and notes configuration under -600, fill
 * images, gradients and stroke dashes under -300, and date styles under -1400. After the base
 * start processing it calls beginStyles on the writer's state manager.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.handlers.DateStyleHandler;
import com.fenlerel.office.odf.styles.handlers.FillImageHandler;
import com.fenlerel.office.odf.styles.handlers.GradientHandler;
import com.fenlerel.office.odf.styles.handlers.ListStyleHandler;
import com.fenlerel.office.odf.styles.handlers.StrokeDashHandler;
import com.fenlerel.office.word.convert.odt.OdtWriterBase;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class StylesHandler extends MappedElementHandler
{
	public StylesHandler()
	{
		super("styles");
      
		HashMap elements = new HashMap();

		// default-style uses DefaultStyleHandler, which marks the style it creates as the default,
		// while style uses the plain StyleHandler.
		elements.put("default-style", new DefaultStyleHandler("default-style"));
		elements.put("style", new StyleHandler("style"));

		childHandlers.put(-200, elements);

		// A new map for each key keeps element names under different keys apart.
		elements = new HashMap();

		elements.put("list-style", new ListStyleHandler(1));
		elements.put("notes-configuration", new NotesConfigurationHandler());

		childHandlers.put(-600, elements);

		elements = new HashMap();

		elements.put("fill-image", new FillImageHandler());
		elements.put("gradient", new GradientHandler());
		elements.put("stroke-dash", new StrokeDashHandler());
  
		childHandlers.put(-300, elements);

		elements = new HashMap();

		elements.put("date-style", new DateStyleHandler());
  
		childHandlers.put(-1400, elements);

	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		// When this element sits inside document-styles, DocumentStylesHandler has already called
		// beginStyles, so it runs a second time here.
		super.startElement(uri, atts, context);

		((OdtWriterBase) context.getConsumer()).getStateManager().beginStyles();
	}
}
