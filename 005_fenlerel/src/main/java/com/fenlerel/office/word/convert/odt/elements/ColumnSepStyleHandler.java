/*
 * Builds the property set for a column separator by having the layout properties on the current
 * style's active context fill it; if the current style is not an OdtStyle, the set comes back
 * empty.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.ColumnSepStyleBase;
import com.fenlerel.office.word.convert.odt.OdtStyle;

public class ColumnSepStyleHandler extends ColumnSepStyleBase
{
    protected PropertySet createProperties(StyleSheet stateManager)
    {
        PropertySet csp = new PropertySet();
        Style style = stateManager.getCurrentStyle();
        
        if(style instanceof OdtStyle)
        {
            OdtStyle odtStyle = (OdtStyle)style;
            odtStyle.getActiveContext().getLayoutProperties().fillColumnSep(csp);
        }
        
        return csp;
    }
}
