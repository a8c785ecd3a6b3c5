/*
 * Parses a style element into a new OdtStyle. It registers child handlers for graphic, paragraph,
 * text, drawing-page, table, table cell, row, column and section property blocks. These children
 * all receive the same OdtStyle through createProperties. After the base parse, the style is named
 * and added to the state manager, and at the end of the element it is registered with the writer.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.DrawingPagePropertiesBase;
import com.fenlerel.office.odf.styles.handlers.GraphicPropertiesBase;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class StyleHandler extends PropertyElementHandler
{
    /**
     * A new one is created for each style element; createProperties returns it, so every property
     * child writes into the style currently being parsed.
     */
    protected OdtStyle odtStyle;

    public StyleHandler(String name)
    {
        super(name);
        
        {
            HashMap<String, MappedElementHandler> map = new HashMap<String, MappedElementHandler>();

            map.put("graphic-properties", new GraphicPropertiesBase());
            map.put("paragraph-properties", new ParagraphPropertiesHandler());
            map.put("text-properties", new TextPropertiesHandler(0));
            map.put("drawing-page-properties", new DrawingPagePropertiesBase());
            map.put("table-cell-properties", new TableCellPropertiesHandler());
            map.put("table-properties", new TablePropertiesHandler());
            map.put("table-row-properties", new TableRowPropertiesHandler());
            map.put("table-column-properties", new TableColumnPropertiesHandler());
            map.put("section-properties", new SectionPropertiesHandler());
            
            childHandlers.put(-200, map);
        }
    }
    
    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        OdtDocumentWriter writer = (OdtDocumentWriter)(context.getWriter());
        // Created before the base parse so that anything reached through createProperties during
        // it sees this element's style and not the one before.
        odtStyle = new OdtStyle(writer);
        
        super.parseStart(name, attrs, context);
        
        // These properties are read after super.parseStart, which is what fills odtStyle from the
        // element's attributes.
        String rawName = odtStyle.getProperty(StyleProperty.STYLE_NAME);
        String styleId = odtStyle.getProperty(StyleProperty.STYLE_ID);
        
        String parentStyle = odtStyle.getProperty(StyleProperty.PARENT_STYLE_NAME);
        
        StyleSheet stateManager = writer.getStateManager();
        odtStyle.setName(rawName);
        
        // A style with no id but with a parent name is added with the parent looked up by name.
        // Any other case is added under styleId, even when that value is null.
        if(styleId == null && parentStyle != null)
            stateManager.addStyle(odtStyle, stateManager.findStyle(parentStyle));
        else
            stateManager.addStyle(odtStyle, styleId);
    }
    
    protected void endElement(BaseOoxmlHandler context)
    {
        // Runs once the style and all its property children are complete.
        odtStyle.registerWithWriter();
    }

    protected PropertySet createProperties(StyleSheet stateManager)
    {
        return odtStyle;
    }
}
