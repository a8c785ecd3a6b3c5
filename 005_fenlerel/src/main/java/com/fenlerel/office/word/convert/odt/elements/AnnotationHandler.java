/*
 * Handles an annotation element as a block that takes no direct text and wraps its content in a
 * table on the document writer. The table opens before the block's start processing and closes
 * after its end processing, so it encloses everything the children write, including the creator
 * and date children.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class AnnotationHandler extends BlockHandler
{
	public AnnotationHandler()
	{
		super("annotation");
		textAllowed = false;
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler ctxt)
	{
		OdtDocumentWriter writer = (OdtDocumentWriter) ctxt.getConsumer();
		// The table must open before super.startElement so that the block's own start output
		// already lands inside it.
		writer.beginTable();
		super.startElement(uri, atts, ctxt);
	}
	
	@Override
	public void endElement(BaseOoxmlHandler ctxt)
	{
		super.endElement(ctxt);
		
		OdtDocumentWriter writer = (OdtDocumentWriter) ctxt.getConsumer();
		writer.endTable();
	}
	
	@Override
	protected void registerHandlers()
	{
		super.registerHandlers();
		HashMap elements = new HashMap();
		elements.put("creator", new CreatorHandler("creator"));
		elements.put("date", new DateHandler("date"));
		// The creator and date handlers share one map under key -1600, next to whatever
		// super.registerHandlers added.
		childHandlers.put(-1600, elements);
	}
}
