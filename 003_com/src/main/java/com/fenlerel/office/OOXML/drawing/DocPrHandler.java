/*
 * Reads the id attribute of a docPr element, passes it as an integer to an ObjectIdListener, and
 * skips all of the element's children.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class DocPrHandler extends ElementHandler {
	protected ObjectIdListener anchor;

	public DocPrHandler(ObjectIdListener anchor) {
		super(-1001, "docPr");
		
		this.anchor = anchor;
	}

	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attrs) {
		handler.redirectToSkip();
	}

	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler)
			throws OOXMLException {
		super.open(uri, attrs, handler);
		// A missing id leaves the listener untouched; an id that is not a number makes
		// Integer.parseInt throw NumberFormatException.
		String value = attrs.getValue("id");
		if(value != null) {
			anchor.setObjectId(Integer.parseInt(value));
		}
	}

	public interface ObjectIdListener {
		public void setObjectId(int id);
	}
}
