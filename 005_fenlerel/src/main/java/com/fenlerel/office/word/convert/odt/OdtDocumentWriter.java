/*
 * Declares the operations an ODT document writer offers, which callers drive to build paragraphs,
 * spans, lists, tables, frames and sections, to register styles, list styles, textboxes and
 * graphics, and to look up ids for bookmarks, images, marks and notes. Through OdtWriterBase,
 * every implementation must also supply a span StyleStack and an OdtStateManager. The begin and
 * end methods come in matching pairs for each kind of element. The register, lookup and push
 * methods all return int values.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.styles.Style;

/**
 * Interface defining required properties of a document writer
 */
public interface OdtDocumentWriter extends OdtWriterBase<ParseState> {
	void applySpanProperties(SpanProperties effectiveSpanProps);

	void applyStyleProperties(SpanProperties effectiveSpanProps, ParagraphProperties effectiveParaProps);

	void beginFrame();

	void beginList();

	void beginParagraph();

	void beginSection(SectionProperties sd);

	void beginSpan();

	void beginTable();

	/** Sets the properties of the table row being written. */
	void closeElement(ElementProperties props);

	void endBody();

	void endFrame();

	void endList();
	
	void endParagraph();

	
	void endSpan();

	void endStyle();

	void endTable();

	int getBookmarkId(String bookmarkName);

	Style getCurrentStyle();

	int getElementDepth();

	/**
	 * Paired with setNodeStack. Both use ElementStack, whose pop and peek return null on an empty
	 * stack instead of throwing.
	 */
	ElementStack getElementStack();

	int getImageId(String imageSource);

	int getListLevel();

	int getMarkId(String name);

	int getNoteId(String name);

	SectionProperties getSectionProperties();

	/**
	 * Takes a depth of the same int type that getElementDepth returns.
	 */
	Style getStyleAt(int elementDepth);

	int pushElement(ElementProperties props);

	int pushSpan(ElementProperties props);

	void openElement(ElementProperties props);



	/**
	 * Receives a prefix string with the properties and returns an int, like registerStyle and
	 * registerListStyle.
	 */
	int registerElementStyle(ElementProperties props, String prefix);

	int registerStyle(Style style);

	int registerListStyle(ListProperties listProperties, String instanceId, String definitionId);

	void setFootnoteRef(String markId);

	void setLinkTarget(String target);

	void setNodeStack(ElementStack elementStack);

	void setNoteText(String noteText);

	/**
	 * Identifies the style by an int, the same type the register methods return.
	 */
	void setProperty(int style, Property property);

	/** Sets the properties of the table cell being written. */
	void updateElement(ElementProperties elementProperties);

	void writeRawText(CharSequence rawText);

	void writeSpan(CharSequence textSpan, SpanProperties props);
	
	/**
	 * Has the same text and properties arguments as writeSpan, plus one boolean flag.
	 */
	void writeSpanFlagged(CharSequence textSpan, SpanProperties props, boolean noPendingAppend);
	
	void writeSpanText(CharSequence s, SpanProperties props);

	void writeText(CharSequence textSpan);

	int addGraphic(DrawingLayout ge);
	
	void flushPending();

	void flushText();
	
	void startBody();

	int registerTextbox(TextboxProperties textboxProperties);
}
