/*
 * Creates the property set for a text-properties element and attaches it to a target chosen by the
 * mode given at construction. Mode 0 attaches it as paragraph properties of the style sheet's
 * current style. Mode 1 attaches it as text properties of the last level style of the current list
 * style. Any other mode returns a set attached to nothing.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.ListLevelStyle;
import com.fenlerel.office.odf.styles.ParagraphPropertySet;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;
import com.fenlerel.office.word.convert.odt.OdtPropertyContainer;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.List;

import org.xml.sax.Attributes;

public class TextPropertiesHandler extends PropertyElementHandler {

	private int mode = 0;

	public TextPropertiesHandler(int mode) {
		super("text-properties");
		
		this.mode = mode;
	}
	
	@Override
	public void startElement(String uri, Attributes attributes,
			BaseOoxmlHandler context) {
		super.startElement(uri, attributes, context);
	}

	protected PropertySet createProperties(StyleSheet stateManager) {
		PropertySet textProperties = null;
		  
		// In mode 0, an OdtStyle gets an OdtPropertyContainer through its own setter, and any
		// other style gets a set from createPropertySet.
		switch (mode) {
		case 0:
			Style style = stateManager.getCurrentStyle();
			
			if (style instanceof OdtStyle) {
				OdtPropertyContainer propertyContainer = new OdtPropertyContainer();
				((OdtStyle)style).setParagraphProperties(propertyContainer);
				textProperties = propertyContainer;
			}
			else {
				textProperties = stateManager.createPropertySet();
				
				style.setParagraphProperties(textProperties);	
			}
			break;
		
		case 1:
			textProperties = new ParagraphPropertySet();
			List styles = stateManager.getCurrentListStyle().getLevelStyles();
			// Uses the last level style, so the list style must already hold at least one level.
			// With no levels the index is -1 and get throws.
			ListLevelStyle nodeListLevelStyle = (ListLevelStyle)styles.get(styles.size() - 1);
			nodeListLevelStyle.setTextProperties((ParagraphPropertySet) textProperties);
			break;
			
		default:
			textProperties = stateManager.createPropertySet();
			break;
		}
		
		return textProperties;
	}
	
}
