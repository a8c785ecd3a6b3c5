/*
 * Converts a text box. At start it ends the open paragraph, pushes the box's styles, records a
 * min-height on the shared frame style and saves the style stack with pushStyles. At end it
 * registers a TextboxProperties, restores the stack, builds a graphic from the frame style and the
 * textbox id, and writes a one-character span whose properties carry the graphic id.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;

import org.xml.sax.Attributes;

public class TextboxHandler extends BlockHandler {

	private OdtStyleContainer frameStyle = null;
	
	public TextboxHandler(String tagInfo, OdtStyleContainer frameStyle) {
		super(tagInfo);
		
		this.frameStyle = frameStyle;
	}
	

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();		
		documentWriter.endParagraph();		

		super.startElement(uri, attributes, context);	

		applyStyles(attributes, context);
		
		String frameHeight = getAttribute(attributes, "min-height", -500, context);
		if (frameHeight != null) {
			// Written into the frame style passed to the constructor, an object this handler
			// shares with whoever created it.
			frameStyle.setProperty(StyleProperty.MIN_HEIGHT, frameHeight);
		}

		StyleStack styleStack = documentWriter.getSpanContext();
		styleStack.pushStyles();		
	}
	
	@Override
	public void endElement(BaseOoxmlHandler context) {
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();			
		StyleStack styleStack = documentWriter.getSpanContext();
		
		super.endElement(context);		
		
		TextboxProperties textboxProperties = new TextboxProperties();
		int textboxId = documentWriter.registerTextbox(textboxProperties);
		
		// popStyles balances the pushStyles from startElement. It runs before the graphic is
		// built, so the graphic is built against the restored stack.
		styleStack.popStyles();
		
		// A returned id of -1 leaves the id property unset, but -1 is still passed to
		// createConnectorGraphic.
		if (textboxId != -1)
			textboxProperties.putProperty(1801, IntProperty.create(textboxId));		
		
		int graphicId = documentWriter.addGraphic(OdtStyleConverter.createConnectorGraphic(textboxId, frameStyle, styleStack, documentWriter));
		
		SpanProperties spanProperties = new SpanProperties();
		// The graphic id is carried in the eastAsianLayout slot of the span properties.
		spanProperties.putProperty(SpanProperties.eastAsianLayout, IntProperty.create(graphicId));	
		
		documentWriter.writeSpanFlagged(
				"\ue005", spanProperties, false);
	}
	
}
