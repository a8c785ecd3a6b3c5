/*
 * Keeps span properties in two stores: ids from SpanProperties.baseId through baseId + 37 sit in a
 * fixed 38-slot array indexed by id minus baseId, and every other id goes to the inherited sparse
 * array. Each overridden method handles both stores, so a change to the range test in one of them
 * must be matched in the others. Values in the slot range are written straight into the array, and
 * values outside it go to the sparse array, both without a call to isValidProperty.
 */
package com.fenlerel.office.word.documentModel.properties;

public class HashMapSpanProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1825115948784560965L;
    private static final int _start = SpanProperties.baseId;
    private Property[] _fastSpanProps;

    /**
     * _start and _last bound the slot range inclusively; _last is _start + 37, matching the 38
     * entries of _fastSpanProps.
     */
    private static final int _last = _start + 38 - 1;

    @Override
    public Object clone()
    {
    	return copy();
    }

    /**
     * Creates a new <code>HashMapSpanProperties</code>
     * instance.
     */
    public HashMapSpanProperties()
    {
        _fastSpanProps = new Property[38];
        for(int i = 0; i < 38; ++i)
            _fastSpanProps[i] = null;
    }

    @Override
    public boolean isEmpty()
    {
        for(int i = 0; i < 38; ++i)
        {
            if(_fastSpanProps[i] != null)
                return false;
        }
        return super.isEmpty();
    }

    @Override
    public Property getRawProperty(int id)
    {
        // Example: id _start + 5 reads slot 5, while id _start + 38 is past _last and is looked up
        // in the sparse array.
        return id >= _start && id <= _last
            ? _fastSpanProps[id - _start]
            : super.getRawProperty(id);
    }

    @Override
    public void removeProperty(int id)
    {
        if(id >= _start && id <= _last)
            _fastSpanProps[id - _start] = null;
        else
            super.removeProperty(id);
    }

    @Override
    public void putProperty(int id, Property _value)
    {
        if(id >= _start && id <= _last)
            _fastSpanProps[id - _start] = _value;
        else
            _properties.put(id, _value);
    }

    @Override
    public ElementProperties copy()
    {
        HashMapSpanProperties res = (HashMapSpanProperties)super.copy(); 
        
        // The base copy has filled the copy's sparse array and, through the overridden copyTo, its
        // slots; this then gives the copy its own 38-slot array holding the same Property
        // references, so the two objects never share one array.
        res._fastSpanProps = new Property[38];
        for(int i = 0; i < 38; ++i) 
            res._fastSpanProps[i] = _fastSpanProps[i];
        
        return res; 
    }

    @Override
    public void copyTo(HashMapElementProperties res)
    {
        super.copyTo(res);      
        for(int i = 0; i < 38; ++i)
        {
            int id = _start + i;
            if(_fastSpanProps[i] != null)
                res.putProperty(id, _fastSpanProps[i]);
        }
    }

    @Override
    public int size()
    {
        // Counts the sparse entries plus each non-null slot, so an object holding two slot values
        // and one other id reports 3.
        int size = super.size();
        for(int i = 0; i < 38; ++i)
        {
            if(_fastSpanProps[i] != null)
                ++size;
        }
        return size;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The sparse array and the sizes are compared by the base class, the slots here.
        if(!super.equals(obj))
            return false;
        // super.equals has already returned false for anything that is not a
        // HashMapElementProperties, so this cast cannot fail.
        HashMapElementProperties other = (HashMapElementProperties)obj;
        for(int i = 0; i < 38; ++i)
        {
            Property p = _fastSpanProps[i];
            if(p != null)
            {
                Property p2 = other.getPropertyIfSet(_start + i);
                if(p2 == null || !p.isEqualTo(p2))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void removeAll()
    {
        for(int i = 0; i < 38; ++i)
            _fastSpanProps[i] = null;
        super.removeAll();
    }

    /**
     * Converts contents to string.
     */
    @Override
    public String toString()
    {
        StringBuilder res = new StringBuilder();
        // Slot entries print first in id order, then the sparse entries, in the same "name=value"
        // line format as the base class.
        for(int i = 0; i < 38; ++i)
        {
            Property p = _fastSpanProps[i];
            if(p != null)
            {
                String name = PropertyNames.nameOf(_start + i);
                if(name != null)
                    res.append(name);
                else
                    res.append(_start + i);
                res.append("=");
                res.append(p.toString());
                res.append("\n");
            }
        }
        for(int i = 0, size = _properties.size(); i < size; ++i)
        {
            int id = _properties.keyAt(i);
            Property p = _properties.valueAt(i);
            String name = PropertyNames.nameOf(id);
            if(name != null)
                res.append(name);
            else
                res.append(id);
            res.append("=");
            res.append(p.toString());
            res.append("\n");
        }
        return res.toString(); 
    }
}
