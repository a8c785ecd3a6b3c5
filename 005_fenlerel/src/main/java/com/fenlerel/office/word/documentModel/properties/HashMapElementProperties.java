/*
 * Stores element properties as a map from integer ids to Property values in a
 * SerializableSparseArray, and gives the get, put, remove, copy, compare and print operations that
 * the typed subclasses share. putProperty and its aliases call isValidProperty before storing;
 * here that check accepts every pair, and subclasses override it to limit ids and value types.
 * copy builds a fresh sparse array and fills it through copyTo, so a subclass that overrides
 * copyTo or putProperty also shapes how copies are made. equals and toString walk the sparse array
 * by position with keyAt and valueAt.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.util.SerializableSparseArray;

public class HashMapElementProperties extends ElementProperties
{
	private static final long serialVersionUID = 1969728616862648505L;
	static final boolean $assertionsDisabled$$= !HashMapElementProperties.class.desiredAssertionStatus();
    /**
     * Backing map from property id to value; subclasses read and write it directly as well.
     */
    protected SerializableSparseArray<Property> _properties;
    
    @Override
    public Object clone()
    {
    	return copy();
    }

    public HashMapElementProperties()
    {
       _properties = new SerializableSparseArray<Property>(5);
    }
    
    @Override
    public boolean isEmpty() {
        return _properties.size() == 0;
    }

    @Override
    public Property getRawProperty(int id)
    {
        return _properties.get(id);
    }
    
    public void removeProperty(int id)
    {
        _properties.delete(id);
    }

    public boolean isValidProperty(int id, Property value)
    {
        return isValidFor(id, value);
    }

    // The check under the other names the subclasses give it.
    public boolean isValidFor(int id, Property value)
    {
        return matchesType(id, value);
    }

    public boolean matchesType(int id, Property value)
    {
        return true;
    }

    public void putProperty(int id, Property _value)
    {   
        // The null property skips the check and may be stored under any id. Example: on a
        // ListProperties, putProperty(999, IntProperty.zero) finds no type for 999, so it throws
        // IllegalArgumentException with the message "Wrong property. id=999".
        if(!Property.nullProperty.isEqualTo(_value) && !isValidProperty(id, _value))
            throw new IllegalArgumentException("Wrong property. id=" + id);
        
        _properties.put(id, _value);
    }

    // putProperty under the other names the callers use for it.
    public void setProperty(int id, Property value)
    {
        putProperty(id, value);
    }

    public void set(int id, Property value)
    {
        putProperty(id, value);
    }

    public void put(int id, Property value)
    {
        putProperty(id, value);
    }

    @Override
    public ElementProperties copy()
    {
        HashMapElementProperties res = (HashMapElementProperties)super.copy();
        int size = _properties.size();
        // Gives the copy its own sparse array, sized to this map's entry count, before copyTo
        // runs, so entries put into the copy never land in this object's map.
        res._properties = new SerializableSparseArray<Property>(size);
        // copyTo stores through res.putProperty, so each entry passes the copy's validity check
        // again.
        copyTo(res);
        return res;
    }

    @Override
    public void copyTo(HashMapElementProperties res)
    {
        for(int i = 0, size = _properties.size(); i < size; ++i)
        {
            int id = _properties.keyAt(i);
            Property p = _properties.valueAt(i);
            // Null values are skipped rather than stored in the target.
            if(p != null)
                res.putProperty(id, p);
        }
    }

    public void removeAll()
    {
        _properties.clear();
    }

	/**
	 * Replaces the map with one holding only the listed ids that have a value here, in the order
	 * given by keys; listed ids with no value are left out. Example: map {3:a, 5:b} with keys {5,
	 * 9} becomes {5:b}.
	 */
	public void retainKeys(int[] keys) {
		SerializableSparseArray<Property> newMap= new SerializableSparseArray<Property>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			Property p= _properties.get(keys[i]);
			if (p != null)
				newMap.append(keys[i], p);
		}
		_properties= newMap;
	}

    /**
     * Converts contents to string.
     */
    @Override
    public String toString()
    {
        StringBuilder res = new StringBuilder();
        for(int i = 0, size = _properties.size(); i < size; ++i)
        {
            int id = _properties.keyAt(i);
            Property p = _properties.valueAt(i);
            // Ids with a registered name print by name and others as the bare number, one entry
            // per line; an unnamed id 7 holding IntProperty 3 prints "7=I(3)".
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

    /**
     * @return Returns the number of properties.
     */
    public int size()
    {
        return _properties.size();
    }

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HashMapElementProperties))
			return false;
		else {
			HashMapElementProperties other= (HashMapElementProperties) obj;
			int size= _properties.size();
			// The sizes must match. Then every id here must be set in the other object with a
			// value that passes isEqualTo (a subclass compares the ids it keeps elsewhere).
			if (size() != other.size())
				return false;
			for (int i = 0; i < size; i++) {
				int id= _properties.keyAt(i);
				Property prop1= _properties.get(id);
				if (!$assertionsDisabled$$ && prop1 == null)
					throw new AssertionError();
				Property prop2= other.getPropertyIfSet(id);
				if (prop2 == null || !prop1.isEqualTo(prop2))
					return false;
			}
		}
		return true;
	}
}
