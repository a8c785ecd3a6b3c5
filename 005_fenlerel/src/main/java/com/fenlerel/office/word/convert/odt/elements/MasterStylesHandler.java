/*
 * Routes master-page children, under key -200, to a MasterPageStyleHandler, and after the base
 * start processing tells the writer's state manager that master styles begin.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtWriterBase;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class MasterStylesHandler extends MappedElementHandler
{
	public MasterStylesHandler()
	{
		super("master-styles");
        
		HashMap elements = new HashMap();
        
		elements.put("master-page", new MasterPageStyleHandler("master-page"));

		childHandlers.put(-200, elements);
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);

		((OdtWriterBase) context.getConsumer()).getStateManager().beginMasterStyles();
	}
}
