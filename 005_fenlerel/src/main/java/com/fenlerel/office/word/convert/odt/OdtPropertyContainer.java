/*
 * A PropertySet that reports changes to a single StyleChangeListener. The bulk add and set
 * operations go through the superclass first and then notify the listener. Subclasses that write
 * the map directly call notifyChanged themselves.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;

import com.fenlerel.office.word.convert.odt.OdtStyle.StyleChangeListener;

import java.util.Map;

/**
 * Property set that notifies a style listener whenever its properties change.
 */
public class OdtPropertyContainer extends PropertySet
{		
    
    /**
     * Holds at most one listener. Calling setStyleListener again replaces it, and while it is
     * null, notifications do nothing.
     */
    protected StyleChangeListener styleListener = null;
    
    public void setStyleListener(StyleChangeListener listener)
    {
        styleListener = listener;
    }
	
	@Override
	public void addProperties(Map<StyleProperty,String> props)
    {
	    // The superclass must finish updating before notifyChanged runs, so the listener reads the
	    // new values.
	    super.addProperties(props);
	    notifyChanged();
    }
	
	public void notifyChanged()
    {
	    if (styleListener != null)
	    {
	        styleListener.onChanged(this);
	    }
    }
	
	@Override
	public void setProperties(Map<StyleProperty,String> props)
    {
        super.setProperties(props);
        notifyChanged();
    }
	
	@Override
	public String toString()
	{
		return "OdtPropertyContainer: " + (_properties == null ? "null" : _properties.toString());
	}
    
    /**
     * Returns the backing map itself. Edits made through this map do not call notifyChanged.
     */
    public Map<StyleProperty,String> getProperties()
    {
        return _properties;
    }

}
