/*
 * Root handler named name whose child handler is a RelationshipElement for elementName, sharing
 * the conversion context.
 */
package com.fenlerel.office.word.convert.docx.relationships;

import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

public class RelationshipWrapper extends ChildElementHandler {
	public RelationshipWrapper(String name, String elementName,
			DocxWriterContext ctx) {
		super(name, new RelationshipElement(elementName, ctx));
	}
}
