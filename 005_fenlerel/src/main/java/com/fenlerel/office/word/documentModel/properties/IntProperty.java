/*
 * Wraps one int as a Property, compared by value against any other IntProperty, including
 * subclasses such as HighlightProperty. create and its aliases return the shared zero instance for
 * 0 and a new object for any other value.
 */
package com.fenlerel.office.word.documentModel.properties;

public class IntProperty extends Property
{
    private static final long serialVersionUID = -8926776458450769262L;
    private int _value;
    
    public static final IntProperty zero = new IntProperty(0);
    
    protected IntProperty(int i)
    {
        _value = i;
    }
    
    public final int getValue()
    {
        return _value;
    }
    
    @Override
    public boolean isEqualTo(Property p)
    {
        return p instanceof IntProperty && _value == ((IntProperty)p)._value;
    }

    @Override
    public String toString()
    {
        return "I(" + _value + ")";
    }
    
    public static IntProperty create(int value)
    {
        // Example: create(0) returns zero itself, while create(5) called twice gives two distinct
        // objects that are still isEqualTo each other.
        return value == 0 ? zero : new IntProperty(value);
    }

    // The factory under the other names the callers use for it.
    public static final IntProperty defaultValue = zero, DEFAULT = zero;
    /** Marks a value as not set yet (Integer.MIN_VALUE), e.g. a position to be computed. */
    public static final IntProperty NOT_SET = new IntProperty(Integer.MIN_VALUE);

    public static IntProperty valueOf(int value)
    {
        return create(value);
    }

    public static IntProperty valueOf(Integer value)
    {
        // Unboxing a null Integer throws NullPointerException here, as it does in the other
        // Integer overloads.
        return create(value.intValue());
    }

    public static IntProperty fromInt(int value)
    {
        return create(value);
    }

    public static IntProperty fromInt(Integer value)
    {
        return create(value.intValue());
    }

    public static IntProperty of(int value)
    {
        return create(value);
    }

    public static IntProperty of(Integer value)
    {
        return create(value.intValue());
    }
}
