/*
 * Abstract base for every style kind: it holds a name, a base style index and a default flag. Its
 * display flags (qformat, UI priority, hidden states, locked, personal) are stored as Property
 * objects in a StyleProperties map keyed by the IDs defined there. Flag getters fall back to
 * StyleProperties.DEFAULT when a flag was never set. Subclasses report their kind through getType
 * and extend remapIds to remap their own references after calling this one.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.PropertyRemapper;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.io.Serializable;

public abstract class Style implements Serializable
{
	/**
	 * Holds only flags set explicitly. For example, getUiPriority returns 99 from the defaults
	 * until setUiPriority stores a value here.
	 */
	private StyleProperties _styleProps = new StyleProperties();
	/**
	 * -1 means no base style; remapIds leaves it unmapped.
	 */
	protected int _baseID = -1;
	/**
	 * Styles.registerDefaultStyle reads this flag to record the default style of each type.
	 */
	private boolean _default;
	
	private static final long serialVersionUID = -7329203049374496618L;
	
	/**
	 * Values returned by getType; Styles.registerDefaultStyle switches on them to pick which
	 * default slot to fill.
	 */
	public static final int TYPE_PARAGRAPH_STYLE = 0;
	public static final int TYPE_SPAN_STYLE = 1;
	public static final int TYPE_TABLE_STYLE = 2;
	public static final int TYPE_NUMBERING_STYLE = 3;

	private String _name;

	public Property getProperty(int propertyId) 
	{
		return _styleProps.findProperty(propertyId);
	}
	
	public void setProperty(int propertyId, Property property) 
	{
		_styleProps.putProperty(propertyId, property);
	}

	public boolean isDefault() 
	{
		return _default;
	}

	public void setDefault(boolean _default) 
	{
		this._default = _default;
	}

	public boolean isQFormat()
	{
		return _styleProps.getBooleanProperty(StyleProperties.qformat);
	}

	public void setQFormat(boolean qformat)
	{
		// Setters store an explicit property even for false, so after setQFormat(false) the getter
		// reads this map rather than the defaults.
		setProperty(StyleProperties.qformat, BooleanProperty.valueOf(qformat));
	}

	public int getUiPriority()
	{
		return _styleProps.getIntProperty(StyleProperties.uipriority);
	}

	public void setUiPriority(int uiPriority)
	{
		setProperty(StyleProperties.uipriority, IntProperty.create(uiPriority));
	}

	public boolean isSemiHidden()
	{
		return _styleProps.getBooleanProperty(StyleProperties.semihidden);
	}

	public void setSemiHidden(boolean semihidden)
	{
		setProperty(StyleProperties.semihidden, BooleanProperty.valueOf(semihidden));
	}

	public boolean isUnhideWhenUsed()
	{
		return _styleProps.getBooleanProperty(StyleProperties.unhideWhenUsed);
	}

	public void setUnhideWhenUsed(boolean unhideWhenUsed)
	{
		setProperty(StyleProperties.unhideWhenUsed, BooleanProperty.valueOf(unhideWhenUsed));
	}

	public boolean isHidden()
	{
		return _styleProps.getBooleanProperty(StyleProperties.hidden);
	}

	public void setHidden(boolean hidden)
	{
		setProperty(StyleProperties.hidden, BooleanProperty.valueOf(hidden));
	}

	public boolean isLocked()
	{
		return _styleProps.getBooleanProperty(StyleProperties.locked);
	}

	public void setLocked(boolean locked)
	{
		setProperty(StyleProperties.locked, BooleanProperty.valueOf(locked));
	}

	public abstract int getType();

	public String getName() 
	{
		return _name;
	}
	
	public void setName(String name) 
	{
		// If a name is not provided a zero length name is used.
		// This makes it easier to work with names.
		if (name == null) {
			// Until setName is called, _name stays null, and Styles.getLowerCaseName needs a
			// non-null name.
			name = "";
		}

		// If a name starts with a lower case character, an upper case character
		// is used.
		if (name.length() > 0) {
			// Only an ASCII a–z first character is raised: "heading 1" becomes "Heading 1", while
			// "1st" or "élan" are kept unchanged.
			int c = name.charAt(0);
			if ((c >= 'a') && (c <= 'z')) {
				name = String.valueOf((char) ('A' + (c - 'a')))
						+ name.substring(1);
			}
		}

		_name = name;
		
	}

	public boolean isPersonal()
	{
		return _styleProps.getBooleanProperty(StyleProperties.personal);
	}

	public void setPersonal(boolean personal)
	{
		setProperty(StyleProperties.personal, BooleanProperty.valueOf(personal));
	}

	public int getBaseID() 
	{
		return _baseID;
	}
	
	public void setBaseID(int baseID) 
	{
		this._baseID = baseID;
	}
	
	public void remapIds(PropertyRemapper remapper)
    {
        int baseId = getBaseID();
        // -1 is kept as is, so the "no base style" marker is never passed to mapStyleIndex.
        if(baseId != -1)
            setBaseID(remapper.mapStyleIndex(baseId));
    }

	/**
	 * Clears the personal flag of a semi-hidden style.
	 */
	public void normalizeFlags()
	{
		// Example: a style that is both semi-hidden and personal ends up with an explicit
		// personal=false stored; any style not semi-hidden is left untouched.
		if (isSemiHidden())
		{
			if (isPersonal())
			{
				setPersonal(false);
			}
		}
	}
}
