/*
 * Attaches the property set of a notes-configuration element to the current OdtStyle's active
 * context, as either the endnote or the footnote style, depending on noteClass.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.word.convert.odt.OdtStyle;

public class NoteClassHandler extends NotesConfigurationHandler
{
    @Override
    protected PropertySet createProperties(StyleSheet stateManager)
    {
        Style style = stateManager.getCurrentStyle();
        PropertySet pSet = new PropertySet();
        
        if(style instanceof OdtStyle)
        {
            OdtStyle odtStyle = (OdtStyle)style;
            
            // Only these two note class values are recognised; for any other value, or a style
            // that is not an OdtStyle, the set is returned but not attached.
            if("endnote".equals(noteClass))
            {
                odtStyle.getActiveContext().setEndnoteStyle(pSet);
            }
            else if("footnote".equals(noteClass))
            {
                odtStyle.getActiveContext().setFootnoteStyle(pSet);
            }
        }
        
        return pSet;
    }
}
