/*
 * Handles a columns element inside section properties. It creates a fresh LayoutProperties,
 * installs it on the current OdtStyle's active context and returns it as this element's property
 * set. The column and column-sep child handlers then fill their own sets from that same object, so
 * it has to be in place before those children are parsed.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.odf.styles.LayoutProperties;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.ColumnsStyleBase;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.HashMap;

public class ColumnsStyleHandler extends ColumnsStyleBase
{
    protected PropertySet createProperties(StyleSheet stateManager)
    {
        Style style = stateManager.getCurrentStyle();
        LayoutProperties layout = new LayoutProperties();
        
        if(style instanceof OdtStyle)
        {
            OdtStyle odtStyle = (OdtStyle)style;
            odtStyle.getActiveContext().setLayoutProperties(layout);
        }
        
        return layout;
    }

    protected void registerChildHandlers()
    {
        HashMap<String, MappedElementHandler> hm = new HashMap<String, MappedElementHandler>();
        
        hm.put("column", new ColumnStyleHandler());
        hm.put("column-sep", new ColumnSepStyleHandler());
        
        // Both child handlers read the LayoutProperties installed by createProperties above.
        childHandlers.put(-200, hm);
    }

}
