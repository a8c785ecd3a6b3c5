/*
 * Handles the section-properties element of a style. It creates a NoteStyle, makes it the current
 * OdtStyle's active context and returns it as the property set. Its columns and
 * notes-configuration children then attach layout and note styles to that same NoteStyle through
 * getActiveContext.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;
import com.fenlerel.office.word.convert.odt.NoteStyle;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.HashMap;

public class SectionPropertiesHandler extends PropertyElementHandler
{   
    public SectionPropertiesHandler()
    {
        super("section-properties");
        
        {
            HashMap<String, MappedElementHandler> map = new HashMap<String, MappedElementHandler>();
            
            map.put("columns", new ColumnsStyleHandler());
            // ColumnsStyleHandler installs its LayoutProperties on the NoteStyle created in
            // createProperties.
            childHandlers.put(-200, map);
        }
        
        {
            HashMap<String, MappedElementHandler> map = new HashMap<String, MappedElementHandler>();
            map.put("notes-configuration", new NoteClassHandler());
            
            childHandlers.put(-600, map);
        }
    }

    protected PropertySet createProperties(StyleSheet stateManager)
    {
        Style currentStyle = stateManager.getCurrentStyle();
        
        {
            NoteStyle noteStyle = new NoteStyle();
            
            if(currentStyle instanceof OdtStyle)
            {
                OdtStyle odtStyle = (OdtStyle)currentStyle;
                // This step has to come first, because child handlers reach the NoteStyle only
                // through getActiveContext. If the current style is not an OdtStyle, the NoteStyle
                // is still returned but nothing can reach it.
                odtStyle.setActiveContext(noteStyle);
                return noteStyle;
            }
            
            return noteStyle;
        }
    }
}
