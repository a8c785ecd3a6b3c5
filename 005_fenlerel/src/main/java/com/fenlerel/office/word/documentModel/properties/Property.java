/*
 * Abstract Serializable base for property values. Subclasses define value comparison in isEqualTo,
 * and isEqual, isSame, sameAs and isSameAs each return its result.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public abstract class Property implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract boolean isEqualTo(Property p);
    
    /**
     * Points at the NullProperty singleton; HashMapElementProperties.putProperty stores this value
     * under any id without the validity check.
     */
    public static final Property nullProperty = NullProperty.instance;

    // The null property under the other names the callers use for it.
    public static final Property NONE = nullProperty, EMPTY = nullProperty, EMPTY_PROPERTY = nullProperty,
            NULL = nullProperty, NULL_PROPERTY = nullProperty;

    public boolean isEqual(Property p)
    {
        return isEqualTo(p);
    }

    public boolean isSame(Property p)
    {
        return isEqualTo(p);
    }

    public boolean sameAs(Property p)
    {
        return isEqualTo(p);
    }

    public boolean isSameAs(Property p)
    {
        return isEqualTo(p);
    }
}
