/*
 * Builds the property set for one column element: the layout properties that the enclosing columns
 * handler placed on the current style's active context fill it with column data. If the current
 * style is not an OdtStyle, an empty set is returned.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.ColumnStyleBase;
import com.fenlerel.office.word.convert.odt.OdtStyle;

public class ColumnStyleHandler extends ColumnStyleBase
{
    protected PropertySet createProperties(StyleSheet stateManager)
    {
        Style style = stateManager.getCurrentStyle();
        PropertySet csp = new PropertySet();
        
        if(style instanceof OdtStyle)
        {
            OdtStyle odtStyle = (OdtStyle)style;
            odtStyle.getActiveContext().getLayoutProperties().fillColumns(csp);
        }
        
        return csp;
    }
}
