/*
 * Handles a block-container element that must carry an id attribute, and records its type and id
 * in the context once its content has been parsed.
 */
package com.fenlerel.office.word.convert.docx.relationships;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.BlockContainerHandler;

import org.xml.sax.Attributes;

public class RelationshipElement extends BlockContainerHandler {
	public RelationshipElement(String name, DocxWriterContext ctx) {
		super(name, ctx);
	}

	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parent) throws OOXMLException {
		super.open(namespaceURI, atts, parent);

		String idAttr = getAttribute(atts, "id", parent);
		// A missing id throws; a missing type is not checked and reaches addField as null.
		if (idAttr == null)
			throw new OOXMLException();

		refType = getAttribute(atts, "type", parent);
		refId = getAttribute(atts, "id", parent);
	}

	@Override
	protected void finishElement(BaseOoxmlHandler parent) throws OOXMLException {
		super.finishElement(parent);
		// Called after the base class finishes the children, so the field is added only after the
		// element's content.
		ctx.get().addField(refType, refId);
	}

	protected String refType;
	protected String refId;
}
