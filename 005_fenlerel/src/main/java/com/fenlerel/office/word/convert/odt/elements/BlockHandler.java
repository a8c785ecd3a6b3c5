package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

/**
 * An element that holds body content (sections, index bodies, note bodies, annotations, text
 * boxes and shapes): its children are read as in the body. The content handlers are made on the
 * first start, because a block may hold blocks of its own kind. Text directly inside the element
 * is written only while textAllowed is set.
 */
public class BlockHandler extends ElementHandler {
	protected boolean textAllowed = true;

	private BodyHandler content;

	public BlockHandler(String tagInfo) {
		super(tagInfo);
	}

	/**
	 * Called on the first start of the element. Subclasses add their own children after calling
	 * this.
	 */
	protected void registerHandlers() {
		content = new BodyHandler(getElementName());
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		if (content == null) {
			registerHandlers();
		}
		super.startElement(uri, attributes, context);
	}

	/**
	 * The block's own children first, then the body content.
	 */
	@Override
	public ParseState findChildHandler(BaseOoxmlHandler parser, String qname) {
		ParseState state = super.findChildHandler(parser, qname);
		if (state == null && content != null) {
			state = content.findChildHandler(parser, qname);
		}
		return state;
	}

	/**
	 * Whitespace between the child elements is layout of the XML file, not text.
	 */
	@Override
	public void characters(BaseOoxmlHandler parser, char[] ch, int start, int length) {
		if (textAllowed) {
			String text = new String(ch, start, length);
			if (text.trim().length() > 0) {
				((OdtDocumentWriter) parser.getConsumer()).writeText(text);
			}
		}
	}
}
