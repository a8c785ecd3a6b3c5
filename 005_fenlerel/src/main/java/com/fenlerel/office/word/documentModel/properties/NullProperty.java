/*
 * A single shared marker value that matches only itself under isEqualTo.
 */
package com.fenlerel.office.word.documentModel.properties;

public class NullProperty extends Property
{
	private static final long serialVersionUID = 5251193742271247079L;

    private NullProperty()
    {
    }
    
    public static final NullProperty instance = new NullProperty();
    public static final NullProperty INSTANCE = instance;
    
    @Override
    public boolean isEqualTo(Property p)
    {
        return p == this; 
    }
    
    /**
     * Deserialization returns the shared instance, so the identity test in isEqualTo still holds
     * for restored values.
     */
    protected Object readResolve()
    {
    	return instance;
    }

}
