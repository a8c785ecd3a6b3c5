package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.DocumentParser;
import com.fenlerel.office.OOXML.ElementMapping;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.annotation.AnnotationElementHandler;

import org.xml.sax.Attributes;

/**
 * Root handler for document-content; its children are font-face-decls, automatic-styles and body.
 */
public class DocumentContentHandler extends DocumentParser
{
	public DocumentContentHandler()
	{
		super("document-content");
		// automatic-styles uses a plain ElementMapping with key -100, while the other two go
		// through AnnotationElementHandler.
		children = new ElementMapping[]
        {
        	new AnnotationElementHandler("font-face-decls", new FontFaceDeclsHandler()),
            new ElementMapping(-100, "automatic-styles", new AutomaticStylesHandler()),
            new AnnotationElementHandler("body", new BodyHandler2())
        };
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);	
	}	
}
