/*
 * Sets up the children of a document-content element: font-face declarations, automatic styles and
 * the body. The base MappedElementHandler dispatches each child element through the rule that
 * matches it. Start processing is left entirely to the base class.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.annotation.AnnotationElementHandler;

import org.xml.sax.Attributes;

public class DocumentContentHandler extends MappedElementHandler
{
	public DocumentContentHandler()
	{
		super("document-content");
		// automatic-styles uses a plain ElementRule with key -100, while the other two go
		// through AnnotationElementHandler.
		children = new ElementRule[]
        {
        	new AnnotationElementHandler("font-face-decls", new FontFaceDeclsHandler()),
            new ElementRule(-100, "automatic-styles", new AutomaticStylesHandler()),
            new AnnotationElementHandler("body", new BodyHandler2())
        };
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);	
	}	
}
