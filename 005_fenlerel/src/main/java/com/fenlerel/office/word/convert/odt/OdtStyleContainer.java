/*
 * Adds single-property writes to OdtPropertyContainer: the map is created on first use and each
 * write notifies the listener. It also holds an optional FormulaBuilder handler, which starts
 * null.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.formula.FormulaBuilder;

import java.util.HashMap;

public class OdtStyleContainer extends OdtPropertyContainer 
{
    protected FormulaBuilder styleHandler = null;
    
    public void setProperty(StyleProperty prop, String value)
    {
        if (_properties == null) _properties = new HashMap<StyleProperty,String>();
        _properties.put(prop,value);
        notifyChanged();
    }
    
    public void setStyleHandler(FormulaBuilder handler)
    {
         styleHandler = handler;
    }
    
    public FormulaBuilder getStyleHandler()
    {
        return styleHandler;
    }
}
