/*
 * An ordered list of elements that applies to a range, used for field properties during paste.
 * Membership, equality and hashing compare the elements by identity. removeElement and
 * containsAllOf go through ArrayList, which compares with equals(). Copies are shallow.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.io.Serializable;
import java.util.ArrayList;

class RangeElementHolder<T extends Serializable> implements Serializable, Cloneable
{
    private static final long serialVersionUID = 6480428802953514153L;

    @Override
    public Object clone()
    {
        return copyHolder();
    }

    private ArrayList<T> _rangeProperties = new ArrayList<T>();

    public RangeElementHolder()
    {
    }

    public void addElement(T element)
    {
        _rangeProperties.add(element);
    }

    void removeElement(T element)
    {
        // The assert flags an element that is not present. With assertions disabled, a missing
        // element is ignored.
        boolean res = _rangeProperties.remove(element);
        assert res;
    }

    public boolean isEmpty()
    {
        return _rangeProperties.isEmpty();
    }

    public int size()
    {
        return _rangeProperties.size();
    }

    public T getElement(int index)
    {
        return _rangeProperties.get(index);
    }

    /**
     * Compares by reference with ==, so an equal but distinct element is not found.
     */
    public boolean containsElement(T element)
    {
        boolean res = false;

        int numProperties = _rangeProperties.size();
        for (int i = 0; i < numProperties; i++) {
            if (_rangeProperties.get(i) == element) {
                res = true;
                break;
            }
        }

        return res;
    }

    public RangeElementHolder<T> copyHolder()
    {
        try {
            // The new holder gets its own list, but the list holds the same element objects, so
            // changes to an element show in both holders.
            RangeElementHolder<T> res = (RangeElementHolder<T>) super.clone();
            res._rangeProperties = (ArrayList<T>) _rangeProperties.clone(); // shalo copy is ok =)

            return res;
        } catch (CloneNotSupportedException ex) {
            assert false;
            throw new RuntimeException(ex);
        }
    }

    /**
     * Equal only when both lists hold the same objects in the same order. [a, b] and [b, a] are
     * therefore not equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof RangeElementHolder))
            return false;

        RangeElementHolder pd = (RangeElementHolder) obj;

        int numProperties = _rangeProperties.size();
        if (numProperties != pd._rangeProperties.size())
            return false;

        for (int i = 0; i < numProperties; i++) {
            if (_rangeProperties.get(i) != pd._rangeProperties.get(i))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the identity hashes in list order, which matches the identity- and order-based
        // equals.
        int res = 1;

        int numProperties = _rangeProperties.size();
        for (int i = 0; i < numProperties; i++)
            res = 31 * res + System.identityHashCode(_rangeProperties.get(i));

        return res;
    }

    /**
     * Keeps the elements of this holder that the other holder contains by identity, in this
     * holder's order, including repeats.
     */
    public RangeElementHolder<T> intersectWith(RangeElementHolder<T> properties)
    {
        RangeElementHolder<T> result = new RangeElementHolder<T>();

        int numProperties = _rangeProperties.size();
        for (int i = 0; i < numProperties; i++) {
            T property = _rangeProperties.get(i);
            if (properties.containsElement(property))
                result.addElement(property);
        }

        return result;
    }

    public boolean containsAllOf(RangeElementHolder<T> properties)
    {
        return _rangeProperties.containsAll(properties._rangeProperties);
    }

    @Override
    public String toString()
    {
        return _rangeProperties.toString();
    }
}
