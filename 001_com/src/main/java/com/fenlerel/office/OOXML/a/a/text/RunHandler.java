/*
 * Collects one text run: an rPr child supplies the RunProperties and a t child supplies the text,
 * both through listener callbacks. endElement then adds the pair to the ListState. Both fields are
 * cleared afterwards, so the next run starts empty.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextValueHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.context.XmlParseContext;

public class RunHandler extends MappedElementHandler implements RunPropertiesHandler.RunPropertiesListener, TextValueHandler.TextValueListener {

	ListState host;

	/**
	 * Set only by an rPr child, and null when the run has none.
	 */
	protected RunProperties props;

	protected String _text;

	public RunHandler(ListState host) {
		
		super(null);
		this.host = host;
		this.children = new ElementRule[] {
			new ElementRule("rPr", new RunPropertiesHandler(this)),
			new ElementRule("t", new TextValueHandler("t", this)) };
	}

	@Override
	protected void endElement(BaseOoxmlHandler ctx) {
		super.endElement(ctx);
		// The entry is added after super.endElement, once the children have finished. The text or
		// properties may be null if the matching child was absent.
		this.host.addEntry(this._text, this.props);
		this._text = null;
		this.props = null;
	}

	public void setText(String text) {
		this._text = text;
	}

	public void setRunProperties(RunProperties props) {
		this.props = props;
	}

	public boolean isBulletNone() {
		return false;
	}

	public XmlContextSource getLayoutInfo() {
		return getContext();
	}

	public XmlParseContext getContext() {
		return this.host.getContext();
	}

	public RunProperties getDefaultRunProperties() {
		// Defaults come from the level style at the host's current level. If that style has no run
		// properties, a fresh RunProperties is returned.
		ParagraphStyle levelStyle = this.host.getLevelStyle("", this.host.getCurrentLevel());
		if (levelStyle.runProperties != null) {
			return levelStyle.runProperties;
		}

		return new RunProperties();
	}
}
