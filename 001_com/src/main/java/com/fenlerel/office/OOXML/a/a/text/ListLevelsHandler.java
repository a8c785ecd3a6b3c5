/*
 * Parses a list style element. Its defPPr and lvl1pPr to lvl9pPr children each get their own
 * ParagraphPropertiesHandler, wired to a LevelBridge with a fixed level from 0 to 8. The bridge
 * forwards style reads and writes to the LevelListener, keyed by this element's local name and
 * that level. This lets the same property parser serve both paragraphs and list levels.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.LayoutInfoProvider;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;

import org.xml.sax.Attributes;

public class ListLevelsHandler extends MappedElementHandler {

	LevelListener levelListener;

	/**
	 * Local name of the element this handler started on. It is set in startElement and read by
	 * every bridge, so it must be set before any child is parsed.
	 */
	String currentTag;

	public ListLevelsHandler(LevelListener levelListener) {
		super(null);
		this.levelListener = levelListener;
		// defPPr and lvl1pPr both describe level 0
		this.children = new ElementRule[] {
			new ElementRule("defPPr", new ParagraphPropertiesHandler(new LevelBridge(0))),
			new ElementRule("lvl1pPr", new ParagraphPropertiesHandler(new LevelBridge(0))),
			new ElementRule("lvl2pPr", new ParagraphPropertiesHandler(new LevelBridge(1))),
			new ElementRule("lvl3pPr", new ParagraphPropertiesHandler(new LevelBridge(2))),
			new ElementRule("lvl4pPr", new ParagraphPropertiesHandler(new LevelBridge(3))),
			new ElementRule("lvl5pPr", new ParagraphPropertiesHandler(new LevelBridge(4))),
			new ElementRule("lvl6pPr", new ParagraphPropertiesHandler(new LevelBridge(5))),
			new ElementRule("lvl7pPr", new ParagraphPropertiesHandler(new LevelBridge(6))),
			new ElementRule("lvl8pPr", new ParagraphPropertiesHandler(new LevelBridge(7))),
			new ElementRule("lvl9pPr", new ParagraphPropertiesHandler(new LevelBridge(8))) };
	}

	/**
	 * Adapts ParagraphHost calls to the LevelListener for one fixed level.
	 */
	class LevelBridge implements ParagraphPropertiesHandler.ParagraphHost {

		int _level;

		public LevelBridge(int level) {
			this._level = level;
		}

		@Override
		public void applyParagraphStyle(ParagraphStyle properties) {
			levelListener.setLevelStyle(currentTag, this._level, properties);
		}

		@Override
		public ParagraphStyle getParagraphStyle(int index) {
			return levelListener.getLevelStyle(currentTag, this._level);
		}

		@Override
		public boolean isCropped() {
			return levelListener.isCropped();
		}

		@Override
		public XmlContextSource getLayoutInfo() {
			return levelListener.getLayoutInfo();
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		// Assigned before super.startElement so that child bridges see this list's tag.
		currentTag = getLocalName(localName, ctx);
		super.startElement(localName, attributes, ctx);
	}

	public interface LevelListener extends LayoutInfoProvider {

		boolean isCropped();

		void setLevelStyle(String str, int level, ParagraphStyle properties);

		ParagraphStyle getLevelStyle(String str, int level);
	}
}
