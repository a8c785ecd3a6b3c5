/*
 * Handles a paragraph element by starting a new paragraph on the ListState. It routes pPr to a
 * ParagraphPropertiesHandler that uses this handler as its ParagraphHost. It routes r, br and fld
 * to run handlers that write into the same ListState.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.context.XmlParseContext;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ParagraphHandler extends MappedElementHandler implements ParagraphPropertiesHandler.ParagraphHost {

	ListState host;

	public ParagraphHandler(ListState host) {
		
		super(null);
		
		this.host = host;
		HashMap handlerMap = new HashMap();
		handlerMap.put("pPr", new ParagraphPropertiesHandler(this));
		handlerMap.put("r", new RunHandler(host));
		handlerMap.put("br", new LineBreakHandler(host));
		handlerMap.put("fld", new SlideNumberHandler(host));
		this.childHandlers.put(-1000, handlerMap);
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		// addParagraph comes before super.startElement, so it runs before any child handler writes
		// to the host.
		this.host.addParagraph();
		super.startElement(localName, attributes, ctx);
	}

	@Override
	public void applyParagraphStyle(ParagraphStyle properties) {
		this.host.setParagraphStyle(properties);
	}

	public XmlParseContext getContext() {
		return this.host.getContext();
	}

	@Override
	public ParagraphStyle getParagraphStyle(int index) {
		// The lvl attribute of pPr selects the host level style returned here. pPr then edits that
		// style and passes it back to applyParagraphStyle.
		return this.host.getLevelStyle("", index);
	}

	@Override
	public boolean isCropped() {
		return this.host.isCropped();
	}

	@Override
	public XmlContextSource getLayoutInfo() {
		return getContext();
	}
}
