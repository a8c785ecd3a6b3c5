/*
 * Base for element handlers that push the styles named in an element's attributes onto the
 * writer's span style stack and pop exactly those styles when the element ends. applyStyles counts
 * each push in styleCount. The inherited endElement runs the parent's end handling first and then
 * popStyles, which pops once per counted push. Subclasses call applyStyles from startElement after
 * super.startElement, then read the stack while their styles are on it.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.StyleStack;

import org.xml.sax.Attributes;

public abstract class ElementHandler extends MappedElementHandler {
	
	/**
	 * Number of styles pushed and not yet popped. It accumulates across applyStyles calls and is
	 * brought back to zero only by popStyles.
	 */
	protected int styleCount = 0;
	
	public ElementHandler(String tagInfo) {
		super(tagInfo);
	}
	
	/**
	 * Pushes the class-names styles first, then style-name under keys -600, -1500 and -300, then
	 * text-style-name under -300, each only when the attribute is present, so the last one pushed
	 * ends on top. Returns the running styleCount, not the number pushed by this call.
	 */
	public int applyStyles(Attributes attributes, BaseOoxmlHandler context) {
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		StyleStack styleStack = documentWriter.getSpanContext();
		StyleSheet stateManager = documentWriter.getStateManager();
		
		String classNames = getAttribute(attributes, "class-names", -600, context);
		if (classNames != null) {
	        // Names are split on single spaces and walked from last to first. For "a b", style b
	        // is pushed before a, so a ends on top.
	        final String[] classNamesSplit = classNames.split(" ");
			final int size = classNamesSplit.length;
			int index = size - 1;
			
			// one style, looked up by its class name, is pushed per class name
			while (index >= 0) {
				String styleName = classNamesSplit[index];
				Style style = stateManager.getStyle(styleName);
				styleStack.pushStyle(style);
				styleCount++;
				index--;
			}
		}
		
		String styleName = getAttribute(attributes, "style-name", -600, context);
		if (styleName != null) {
			Style style = stateManager.getStyle(styleName);
			styleStack.pushStyle(style);
			styleCount++;
		}
		
		styleName = getAttribute(attributes, "style-name", -1500, context);
		if (styleName != null) {
			Style style = stateManager.getStyle(styleName);
			styleStack.pushStyle(style);
			styleCount++;
		}
		
		styleName = getAttribute(attributes, "style-name", -300, context);
		if (styleName != null) {
			Style style = stateManager.getStyle(styleName);
			styleStack.pushStyle(style);
			styleCount++;
		}	
		
		styleName = getAttribute(attributes, "text-style-name", -300, context);
		if (styleName != null) {
			Style style = stateManager.getStyle(styleName);
			styleStack.pushStyle(style);
			styleCount++;
		}	
		
		return styleCount;
	}	
	
	public void popStyles(BaseOoxmlHandler context) {
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		StyleStack styleStack = documentWriter.getSpanContext();
		
		// Pops one entry per counted push, which returns the stack to its state before
		// applyStyles. With a count of zero nothing is popped.
		while (styleCount > 0) {
			styleStack.popStyle();
			styleCount--;
		}
	}

	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		// Popping comes after the parent's end handling, so the styles stay on the stack while
		// that handling runs.
		popStyles(context);
	}

}
