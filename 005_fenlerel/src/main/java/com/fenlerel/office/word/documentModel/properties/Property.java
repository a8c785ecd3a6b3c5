package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

/**
 * Values are compared with isEqualTo rather than equals.
 */
public abstract class Property implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract boolean isEqualTo(Property p);
    
    /**
     * putProperty skips its type check for this value.
     */
    public static final Property nullProperty = NullProperty.instance;
}
