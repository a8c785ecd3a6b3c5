/*
 * Handles a list item and routes its paragraph, hyperlink and nested list children under key -600.
 * On start it may push the list style named by style-override onto the span style stack, and, when
 * the writer has an element stack, it pushes an entry holding the item's xml:id, start-value and
 * style name. endElement pops whichever of these the fields record as pushed.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.word.convert.odt.ElementStack;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ListItemHandler extends MappedElementHandler
{
	/**
	 * These fields keep what startElement pushed so that endElement can undo it; they are
	 * overwritten on every start.
	 */
	private StyleSheet styleSheet;
	private StyleStack styleStack;
	private ListStyle listStyle;
	private ElementStack elementStack;

	public ListItemHandler()
	{
		super("list-item");
		
		HashMap elements = new HashMap();
		
		elements.put("p", new ParagraphHandler("p"));
		elements.put("a", new HyperlinkHandler("a"));
		elements.put("list", new ListHandler());
		
		childHandlers.put(-600, elements);
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);
		
		OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
		styleSheet = writer.getStateManager();
		styleStack = writer.getSpanContext();

		String styleName = getAttribute(atts, "style-override", -600, context);
		
		// Reset on each start so that endElement only pops a style pushed for this element.
		listStyle = null;
		if (styleName != null)
		{
			listStyle = styleSheet.getListStyle(styleName);
			// If the style sheet returns null for the name, nothing is pushed.
			if (listStyle != null)
				styleStack.pushStyle(listStyle);
		}
		
		elementStack = writer.getElementStack();

		// If the writer has no element stack, no entry is pushed and endElement skips the pop.
		if (elementStack != null)
		{
			String value = getAttribute(atts, "start-value", -600, context);
			// xml:id is read directly by its qualified name, not through getAttribute.
			String xmlId = atts.getValue("xml:id");
			
			ElementStack.Entry entry = new ElementStack.Entry(xmlId, value, styleName);
			
			elementStack.push(entry);
		}
	}
	
    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);

        if (listStyle != null) { styleStack.popStyle(); }
        if (elementStack != null) { elementStack.pop(); }
    }
}
