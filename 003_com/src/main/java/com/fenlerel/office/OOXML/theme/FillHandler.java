/*
 * Reads the one DrawingML fill inside a table style's a:fill by choosing a handler for each known
 * fill element. The handler writes its result to the shared listener. Elements it does not know
 * are skipped along with their content.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.GradientFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.PatternFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.SolidFillHandler;

import org.xml.sax.Attributes;

/**
 * A table style's a:fill: its one fill element (noFill, solidFill, gradFill, pattFill,
 * blipFill) is read and handed to the listener.
 */
public class FillHandler extends ParseState {
	protected FillListener listener;

	public FillHandler(FillListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		// Compares local names only, so prefixed and unprefixed elements match alike.
		String name = qname.substring(qname.lastIndexOf(':') + 1);
		ParseState child = null;
		if (name.equals("noFill")) {
			child = new NoFillHandler(listener);
		} else if (name.equals("solidFill")) {
			child = new SolidFillHandler(listener);
		} else if (name.equals("gradFill")) {
			child = new GradientFillHandler(listener);
		} else if (name.equals("pattFill")) {
			child = new PatternFillHandler(listener);
		} else if (name.equals("blipFill")) {
			child = new BlipFillHandler(listener);
		}
		// Any other name, for instance grpFill, leaves child null. The parser then skips that
		// element's subtree, so no fill is reported for it.
		if (child == null) {
			parser.redirectToSkip();
		} else {
			// Each matching element gets its own handler, and every one reports to the same
			// listener. If several fill elements appear, the listener receives them in document
			// order.
			startChild(child, parser, qname, attrs);
		}
	}
}
