/*
 * The base of every style kind: a name, a base-style index, a default marker and a StyleProperties
 * table of flags and priority. Getters read that table, which falls back to
 * StyleProperties.DEFAULTS for any id it lacks, and setters store new Property values in it.
 * Subclasses add their own properties and type code, and extend resolveReferences to remap their
 * further indices.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentPropertiesCopier;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.io.Serializable;

public abstract class Style implements Serializable
{
	private static final long serialVersionUID = -7329203049374496618L;
	
	/**
	 * Index of the style this one is based on, or -1 for none.
	 */
	protected int _baseID = -1;
	private String _name;
	private StyleProperties _styleProps = new StyleProperties();
	/**
	 * Marks the style as the default of its type; Styles reads this flag when the style is added
	 * or deserialized.
	 */
	private boolean _default;
	
	public void setDefault(boolean b)
    {
        _default = b;
    }

	public void resolveReferences(DocumentPropertiesCopier propertiesCopier)
    {
        int basedOnId = getBaseId();

        // -1 is left unchanged; any other index is translated through the copier's style-index
        // mapping.
        if (basedOnId != -1)
            setBaseId(propertiesCopier.mapStyleIndex(basedOnId));
    }
	
	 public boolean isSemiHiddenFlag()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.SEMI_HIDDEN_FLAG);
	    }

	    public int getPriority()
	    {
	        // An unset priority reads as 99 from the defaults.
	        return _styleProps.getIntProperty(StyleProperties.PRIORITY);
	    }

	    public boolean isQuickStyle()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.QUICK_STYLE);
	    }

	    public boolean isUnhideWhenUsed()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.UNHIDE_WHEN_USED);
	    }

	    /**
	     * Reads LOCKED, a different id from the IS_LOCKED_FLAG behind isLocked and setLocked; the
	     * two flags are set and read independently.
	     */
	    public boolean isLockedFlagSet()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.LOCKED);
	    }	
	    
	    public int getBaseId()
	    {
	        return _baseID;
	    }

	    public int getBaseID()
	    {
	        return getBaseId();
	    }

	    public void normalizeFlags()
	    {
	        // Only LOCKED is cleared when the style is a quick style; IS_LOCKED_FLAG keeps its
	        // value.
	        if (isQuickStyle() && isLockedFlagSet())
	            setLockedFlag(false);
	    }
	    

	    public void setSemiHiddenFlag(boolean value)
	    {
	        setProperty(StyleProperties.SEMI_HIDDEN_FLAG, BooleanProperty.fromBoolean(value));
	    }

	    public void setQuickStyle(boolean value)
	    {
	        setProperty(StyleProperties.QUICK_STYLE, BooleanProperty.fromBoolean(value));
	    }

	    public void setUnhideWhenUsed(boolean value)
	    {
	        setProperty(StyleProperties.UNHIDE_WHEN_USED, BooleanProperty.fromBoolean(value));
	    }

	    public void setHidden(boolean value)
	    {
	        setProperty(StyleProperties.IS_HIDDEN_FLAG, BooleanProperty.fromBoolean(value));
	    }

	    public void setLocked(boolean value)
	    {
	        setProperty(StyleProperties.IS_LOCKED_FLAG, BooleanProperty.fromBoolean(value));
	    }	

	    public void setLockedFlag(boolean value)
	    {
	        setProperty(StyleProperties.LOCKED, BooleanProperty.fromBoolean(value));
	    }

	    /**
	     * A unique name for the style. This name is the primary identifier of the
	     * style.
	     */
	    public String getName()
	    {
	        return _name;
	    }

	    public abstract int getType();


	    public boolean isHidden()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.IS_HIDDEN_FLAG);
	    }

	    public boolean isLocked()
	    {
	        return _styleProps.getBooleanProperty(StyleProperties.IS_LOCKED_FLAG);
	    }

	    public boolean isDefault()
	    {
	        return _default;
	    }

	    public void setProperty(int propId, Property prop)
	    {
	        _styleProps.setProperty(propId, prop);
	    }

	    
	    public Property getProperty(int propId)
	    {
	        return _styleProps.getRawProperty(propId);
	    }

	    
	    public void setName(String name)
	    {
	        // Null becomes the empty string, so once this method has run, the stored name is not
	        // null.
	        if (name == null)
	            name = ""; //$NON-NLS-1$

	        // Capitalize a lowercase first letter
	        if ((name.length()) > 0)
	        {
	            char c;

	            // Only an ASCII a–z first letter is raised, so "heading 1" becomes "Heading 1";
	            // any other first character, including non-ASCII lowercase letters, is kept.
	            if ((((c = name.charAt(0)) >= 'a') && (c <= 'z')))
	                name = new Character((char)(c + 'A' - 'a')).toString() + name.substring(1);
	        }

	        _name = name;
	    }
	    
	    /**
	     * Sets the priority of that style.
	     */
	    public void setPriority(int priority)
	    {
	        setProperty(StyleProperties.PRIORITY, IntProperty.create(priority));
	    }

	    public void setBaseId(int baseId)
	    {
	        this._baseID = baseId;
	    }
}
